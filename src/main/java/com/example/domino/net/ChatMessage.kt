/*
 * Holds one chat message and converts it to and from the chat JSON packet, using the short keys av
 * for avatar and dl for delivered.
 */
package com.example.domino.net

import org.json.JSONObject

/** Единичная реплика чата. */
data class ChatMessage(
    val scope: String, val from: String, val text: String, val time: Long,
    val avatar: String = DEFAULT_AVATAR, val seq: Long = 0, val delivered: Boolean = false
) {
    fun toJson(): JSONObject = JSONObject().put("t", "chat").put("scope", scope)
        .put("from", from).put("text", text).put("time", time).put("av", avatar).put("seq", seq)
        .put("dl", delivered)

    companion object {
        // Missing fields fall back to an empty string, 0 or false, and a missing av falls back to
        // DEFAULT_AVATAR, so an unnumbered message reads as seq 0.
        fun fromJson(o: JSONObject) = ChatMessage(
            o.optString("scope"), o.optString("from"), o.optString("text"), o.optLong("time"),
            o.optString("av", DEFAULT_AVATAR), o.optLong("seq"), o.optBoolean("dl")
        )
    }
}
