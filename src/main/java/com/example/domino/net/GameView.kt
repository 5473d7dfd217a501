/*
 * Turns one JSON state message from the server into an immutable snapshot of the game as one seat
 * sees it. The snapshot holds its own hand, its legal moves, and for the others only scores, tile
 * counts and boneyard size.
 */
package com.example.domino.net

import com.example.domino.game.Tile
import org.json.JSONObject

/** Слепок состояния сервера для конкретного игрока. */
data class GameView(
    val seat: Int,             // какое место занимает этот игрок
    val names: List<String>,   // имена всех мест
    val scores: List<Int>,
    val turn: Int,             // чей ход
    val avatars: List<String> = emptyList(), // id аватара по месту
    val status: String,
    val round: Int,
    val winner: Int,
    val message: String,
    val board: List<BoardTileView>,
    val hand: List<Tile>,
    val counts: List<Int>,     // сколько плашек у каждого игрока
    val boneyard: Int,
    val legal: List<LegalMove>,  // легальные ходы этого игрока
) {
    /**
     * The factory lives in the companion so callers build a view straight from a parsed message
     * without first creating an instance.
     */
    companion object {
        /**
         * Every key except "avs" is required: a missing or non-numeric value makes the
         * getInt/getString/getJSONArray call throw JSONException, so no partial view is ever
         * returned.
         */
        fun fromJson(o: JSONObject): GameView {
            // Avatars are optional, so a message without "avs" yields an empty list instead of
            // failing.
            val av = o.optJSONArray("avs")
            return GameView(
                seat = o.getInt("seat"),
                names = o.getJSONArray("names").strings(),
                scores = o.getJSONArray("scores").ints(),
                turn = o.getInt("turn"),
                avatars = av?.strings() ?: emptyList(),
                status = o.getString("status"),
                round = o.getInt("round"),
                winner = o.getInt("winner"),
                message = o.getString("message"),
                board = o.getJSONArray("board").objects().map {
                    // Board entries use the short keys "a", "b", "l" and "r" besides "id", and are
                    // mapped field by field in that order.
                    BoardTileView(it.getInt("id"), it.getInt("a"), it.getInt("b"),
                        it.getInt("l"), it.getInt("r"))
                },
                hand = o.getJSONArray("hand").objects().map {
                    // Hand tiles carry only an id and their two values.
                    Tile(it.getInt("id"), it.getInt("a"), it.getInt("b"))
                },
                counts = o.getJSONArray("counts").ints(),
                boneyard = o.getInt("boneyard"),
                legal = o.getJSONArray("legal").objects().map {
                    // Only the first character of "side" is kept, so "left" becomes 'l'; an empty
                    // side string throws here.
                    LegalMove(it.getInt("id"), it.getString("side")[0])
                },
            )
        }
    }
}
