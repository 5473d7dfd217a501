/*
 * Provides the shared limits and helpers that chat code uses to trim outgoing text, restrict
 * avatars to a fixed set, and build the chat_read receipt for a scope and seq.
 */
package com.example.domino.net

import org.json.JSONObject

/**
 * Чат партии/лобби: вспомогательные функции и отметки о прочтении.
 * Реплики несут [ChatMessage.seq] — номер из журнала [ChatLog].
 */

internal const val CHAT_MAX_LEN = 200

/**
 * This is the fallback that cleanAvatar returns for any value not in AVATARS, and the value
 * ChatMessage uses when no avatar is given or parsed.
 */
internal const val DEFAULT_AVATAR = "🙂"

/** Набор допустимых аватарок. */
internal val AVATARS = listOf(
    "🦊", "🐼", "🐯", "🐸", "🦁", "🐵", "🐧", "🐙",
    "🦄", "🐲", "🐶", "🐱", "🐨", "🐻"
)

/** Неизвестная аватарка заменяется на [DEFAULT_AVATAR]. */
internal fun cleanAvatar(raw: String): String = if (raw in AVATARS) raw else DEFAULT_AVATAR

/** Пометка «прочитано» по номеру seq. */
internal fun chatReadJson(scope: String, seq: Long, by: String): JSONObject =
    JSONObject().put("t", "chat_read").put("scope", scope).put("seq", seq).put("by", by)

/** Нормализация по длине и стрижке пробелов. */
internal fun cleanChatText(raw: String): String = raw.trim().take(CHAT_MAX_LEN)
