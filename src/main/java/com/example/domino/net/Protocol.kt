/*
 * Builds the JSON messages the server sends and gives the client helpers to read JSON arrays back
 * as lists. toJson shows the whole board to everyone, but only the given seat's hand and legal
 * moves; other hands appear only as sizes in counts.
 */
package com.example.domino.net

import com.example.domino.game.Game
import com.example.domino.game.Placed
import com.example.domino.game.Tile
import org.json.JSONArray
import org.json.JSONObject

fun Game.toJson(seat: Int): JSONObject {
    val board = JSONArray()
    for (p in this.board) {
        board.put(JSONObject().put("id", p.tile.id).put("a", p.tile.a).put("b", p.tile.b).put("l", p.left).put("r", p.right))
    }
    val hand = JSONArray(); val legal = JSONArray()
    // A seat outside the hands range, such as -1, leaves hand and legal empty, so no hand is
    // revealed.
    if (seat >= 0 && seat < hands.size) {
        for (t in hands[seat]) hand.put(tileJson(t))
        // The side is sent through toString, so the client must match that text form.
        for ((t, side) in legalMoves(seat)) legal.put(JSONObject().put("id", t.id).put("side", side.toString()))
    }
    return JSONObject()
        .put("t", "state")
        .put("seat", seat)
        .put("names", JSONArray(names))
        .put("avs", JSONArray(avatars))
        .put("scores", JSONArray(scores.toList()))
        .put("turn", turn)
        .put("status", status.name)
        .put("round", round)
        .put("winner", winner)
        .put("message", message)
        .put("board", board)
        .put("hand", hand)
        .put("counts", JSONArray(hands.map { it.size }))
        .put("boneyard", boneyard.size)
        .put("legal", legal)
}

fun tileJson(t: Tile): JSONObject = JSONObject().put("id", t.id).put("a", t.a).put("b", t.b)
fun errorJson(msg: String): JSONObject = JSONObject().put("t", "error").put("msg", msg)

// Хелперы для разбора присланного JSON-состояния на клиенте
fun JSONArray.strings(): List<String> = List(length()) { getString(it) }
/**
 * Each getX throws JSONException on a wrong element type, failing the whole list.
 */
fun JSONArray.ints(): List<Int> = List(length()) { getInt(it) }
fun JSONArray.bools(): List<Boolean> = List(length()) { getBoolean(it) }
fun JSONArray.objects(): List<JSONObject> = List(length()) { getJSONObject(it) }
