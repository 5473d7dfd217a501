/*
 * Keeps one line-based JSON connection to the hall server open for chat. start launches a reader
 * thread that opens the socket, sends a "hall" greeting, and passes chat events to the listener.
 * It reconnects 3 seconds after any drop, and a second thread pings every 15 seconds. close sets a
 * shared flag that both threads check. It also closes the socket, which ends a blocked read.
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

/** Постоянное соединение с залом. Сам переподключается
 *  и раз в 15 секунд шлёт пинг. */
class HallClient(
    private val ip: String,
    private val port: Int,
    val name: String,
    private val id: String,
    @Volatile var avatar: String,
    private val listener: NetListener,
) {
    /**
     * Replaced on every reconnect and read by close, hence volatile.
     */
    @Volatile private var socket: Socket = Socket()
    /**
     * Stays null until the first connect, so sends made before then are silently dropped.
     */
    @Volatile private var out: PrintWriter? = null
    @Volatile private var closed = false

    fun start() {
        thread(name = "hall-ping") {
            while (!closed) {
                // The thread sleeps before each ping, so the first ping goes out 15 seconds after
                // start, and after close the thread may linger up to 15 seconds.
                Thread.sleep(15_000)
                // Failures are ignored; reconnection is left to the reader thread.
                try { send(JSONObject().put("t", "ping")) } catch (_: Exception) {}
            }
        }
        thread(name = "hall-reader") { readLoop() }
    }

    private fun open() {
        val s = Socket()
        s.connect(InetSocketAddress(ip, port), 5000)
        socket = s
        // close may have run during connect: this socket is closed too, and open throws below.
        if (closed) s.close()
        // Autoflush is on, so each println in send reaches the socket at once.
        out = PrintWriter(OutputStreamWriter(s.getOutputStream(), Charsets.UTF_8), true)
        // avatar is read on every connect, so a changed value is sent in the next greeting.
        send(JSONObject().put("t", "hall").put("name", name).put("id", id).put("av", avatar))
    }

    private fun readLoop() {
        while (!closed) {
            try {
                open()
                val reader = BufferedReader(InputStreamReader(socket.getInputStream(), Charsets.UTF_8))
                while (true) {
                    // EOF ends the inner loop and falls through to the reconnect wait; a malformed
                    // line throws and does the same.
                    val line = reader.readLine() ?: break
                    val m = JSONObject(line)
                    // Unknown or missing types give an empty string or unmatched value and are
                    // ignored.
                    when (m.optString("t")) {
                        "chat" -> listener.onChat(ChatMessage.fromJson(m))
                        "chat_history" -> {
                            val arr = m.getJSONArray("list")
                            val scope = m.optString("scope")
                            val list = (0 until arr.length()).map { ChatMessage.fromJson(arr.getJSONObject(it)) }
                            listener.onChatHistory(scope, list)
                        }
                        "chat_read" -> listener.onChatRead(
                            m.optString("scope"), m.optLong("seq"), m.optString("by"))
                        "error" -> { listener.onChatError(m.getString("msg")); close(); return }
                    }
                }
            } catch (_: Exception) {
                // переподключимся ниже
            }
            // Skips the retry once close was called, which also covers the exception caused by
            // closing the socket.
            if (closed) return
            try { socket.close() } catch (_: Exception) {}
            Thread.sleep(3000)
        }
    }

    /**
     * Synchronized so that ping and caller threads never interleave partial lines.
     */
    @Synchronized fun send(m: JSONObject) { out?.println(m.toString()) }
    fun close() { closed = true; try { socket.close() } catch (_: Exception) {} }
}
