package com.example.domino.net

/** Обратные вызовы для обеих сторон сетевой игры. */
interface NetListener {
    /** Новое состояние стола. */
    fun onView(view: GameView)

    /** Состояние ожидания: список имён и кто готов, индекс своей позиции. */
    fun onLobby(names: List<String>, ready: List<Boolean>, avatars: List<String>, you: Int) {}

    /** Информационное сообщение. */
    fun onEvent(text: String) {}

    /** Уведомление о прочтении чата. */
    fun onChatRead(scope: String, seq: Long, by: String) {}

    /** История чата. */
    fun onChatHistory(scope: String, list: List<ChatMessage>) {}

    /** Одно новое сообщение. */
    fun onChat(msg: ChatMessage) {}

    /** Ошибка отправки чата. */
    fun onChatError(msg: String) {}

    /** Соединение потеряно / завершено. */
    fun onDisconnected(msg: String)

    /** Ошибка присоединения/соединения. */
    fun onError(msg: String)
}
