/*
 * Keeps a bounded, thread-safe chat history for one scope. add stamps each message with the next
 * sequence number and drops the oldest entries, and historyJson serializes whatever remains into a
 * chat_history packet.
 */
package com.example.domino.net

import org.json.JSONArray
import org.json.JSONObject

/**
 * Журнал реплик одной области. Выдаёт монотонный seq,
 * обрезает историю до [limit] последних реплик. Обращение к [items]
 * только под synchronized-блоком.
 */
class ChatLog(private val limit: Int = 50) {
    /**
     * The counter is only ever incremented, so seq starts at 1 and stays unique even after older
     * messages are trimmed.
     */
    private var counter = 0L
    private val items = ArrayDeque<ChatMessage>()
    /** Регистрирует входящее сообщение, выдаёт seq и возвращает готовое к рассылке. */
    @Synchronized
    fun add(m: ChatMessage): ChatMessage {
        val numbered = m.copy(seq = ++counter)
        items.addLast(numbered)
        // With limit 50, the 51st add drops seq 1 and leaves seq 2 through 51.
        while (items.size > limit) items.removeFirst()
        return numbered
    }

    /** Сериализует историю журнала. */
    @Synchronized
    fun historyJson(scope: String): JSONObject {
        val arr = JSONArray()
        items.forEach { arr.put(it.toJson()) }
        return JSONObject().put("t", "chat_history").put("scope", scope).put("list", arr)
    }
}
