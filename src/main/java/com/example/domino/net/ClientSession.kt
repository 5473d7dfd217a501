/*
 * Maintains one client's line-delimited JSON connection to the game server. connect opens the
 * socket and sends join, then starts a ping thread and a reader thread. The reader dispatches each
 * line by its t field to the listener. When the stream ends or fails, the reader reconnects
 * through open, which resends join. The closed flag, set by close or by a rejected join, ends all
 * loops.
 */
package com.example.domino.net

import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.io.PrintWriter
import java.net.InetSocketAddress
import java.net.Socket
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * Клиент: подключение, потоки чтения/пинга и авто‑переподключение. Событиями делится через
 * [listener].
 */
internal class ClientSession(
    private val ip: String, private val port: Int,
    private val name: String, private val id: String, private val room: Int,
    /** Аватарка, отправляемая при входе в комнату. */
    @Volatile var avatar: String,
    private val listener: NetListener
) {
    /**
     * Each successful open replaces the socket, and readLoop wraps whichever socket is current
     * when it re-enters its outer loop.
     */
    @Volatile private var socket = Socket()
    @Volatile private var out: PrintWriter? = null
    /**
     * Only ever set to true, and checked by the ping loop, readLoop and reconnect.
     */
    @Volatile private var closed = false
    /** Получен ли уже ответ lobby/state: отказ до этого считается окончательным. */
    @Volatile private var joined = false

    /** Открывает соединение, отсылает join и стартует пинг + чтение. */
    fun connect() {
        // open runs before the threads start, so a failed first connection throws to the caller
        // and creates no thread.
        open()
        thread(name = "client-ping") {
            while (!closed) {
                // A ping goes out every 15 s, and send errors are swallowed so the loop survives a
                // dropped link.
                Thread.sleep(15000L)
                try { send(JSONObject().put("t", "ping")) } catch (_: Exception) {}
            }
        }
        thread(name = "client-reader") { readLoop() }
    }

    /** Открывает socket, инициализирует исходящий поток и отправляет join. */
    private fun open() {
        val s = Socket()
        // The connect attempt fails after 5000 ms if the server does not accept.
        s.connect(InetSocketAddress(ip, port), 5000)
        socket = s
        // close may have run during connect: this socket is closed too, and open throws below.
        if (closed) s.close()
        // Auto-flush is on, so each println in send goes out at once as one line.
        out = PrintWriter(OutputStreamWriter(s.getOutputStream(), Charsets.UTF_8), true)
        send(JSONObject().put("t", "join").put("name", name).put("id", id).put("room", room)
            .put("av", avatar))
    }

    /** Фоновый цикл чтения: диспатч событий и авто‑переподключение. */
    private fun readLoop() {
        while (true) {
            try {
                // A new reader is built on every outer pass so that it reads the socket installed
                // by the latest open.
                val reader = BufferedReader(InputStreamReader(socket.getInputStream(), Charsets.UTF_8))
                while (true) {
                    val line = reader.readLine() ?: break
                    val m = JSONObject(line)
                    when (m.optString("t")) {
                        "lobby" -> { joined = true
                            // Список аватарок может отсутствовать.
                            val avs = m.optJSONArray("avs")?.strings() ?: emptyList()
                            // names and ready are required. If either array is missing, the
                            // exception is caught below and handled like a lost connection. A
                            // missing you field becomes -1.
                            listener.onLobby(m.getJSONArray("names").strings(),
                                m.getJSONArray("ready").bools(),
                                avs, m.optInt("you", -1)) }
                        "state" -> { joined = true; listener.onView(GameView.fromJson(m)) }
                        "chat" -> listener.onChat(ChatMessage.fromJson(m))
                        "chat_history" -> {
                            val arr = m.getJSONArray("list")
                            listener.onChatHistory(m.optString("scope"),
                                (0 until arr.length()).map { ChatMessage.fromJson(arr.getJSONObject(it)) })
                        }
                        "chat_read" -> listener.onChatRead(
                            m.optString("scope"), m.optLong("seq"), m.optString("by"))
                        "error" -> {
                            val msg = m.getString("msg")
                            // Отказ при входе — окончательный, не переподключаемся.
                            if (!joined) { close(); listener.onDisconnected(msg); return }
                            listener.onError(msg)
                        }
                    }
                }
            } catch (_: Exception) { /* разрыв — потом переподключение */ }
            // Execution reaches this point after end of stream or an exception. Because close sets
            // closed before closing the socket, a deliberate close exits here.
            if (closed) return
            try { socket.close() } catch (_: Exception) {}
            listener.onEvent("Связь пропала, переподключаемся")
            if (!reconnect()) { listener.onDisconnected("Соединение с сервером потеряно"); return }
        }
    }

    /** Делает до 40 попыток подключения с паузой 3 с; при неудаче — false. */
    private fun reconnect(): Boolean {
        repeat(40) {
            // The sleep comes before every try, including the first, so 40 tries span at least 2
            // minutes. Checking closed after each pause lets close stop the retries.
            Thread.sleep(3000L)
            if (closed) return false
            try { open(); return true } catch (_: Exception) { }
        }
        return false
    }

    /** Шлёт сообщение серверу; отсутствие активного соединения — тихий пропуск. */
    @Synchronized
    fun send(m: JSONObject) { out?.println(m.toString()) }

    /** Останавливает переподключение и разрывает соединение. */
    fun close() { closed = true; try { socket.close() } catch (_: Exception) {} }
}
