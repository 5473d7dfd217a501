/*
 * Server-side state for one connected client: fixed socket and identity plus mutable seat,
 * readiness, avatar and away time; send writes one JSON object per line.
 */
package com.example.domino.net

import java.io.PrintWriter
import java.net.Socket
import org.json.JSONObject

/** Подключённый сокет на сервере. */
class Peer(
    val socket: Socket,
    val out: PrintWriter,
    val name: String,
    val id: String,
) {
    /**
     * -1 means no seat assigned yet.
     */
    var seat: Int = -1
    var ready: Boolean = false
    var avatar: String = DEFAULT_AVATAR
    var awaySince: Long = 0L
    fun send(m: JSONObject) { out.println(m.toString()) }
}
