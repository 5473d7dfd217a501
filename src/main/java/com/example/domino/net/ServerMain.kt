/*
 * Starts the game server: the port is the first argument (else SERVER_PORT), the update and data
 * folders the next two (else update/ and data/ in the working directory). Events are printed; a
 * typed line "start" starts a game without waiting for ready. The end of input leaves the server
 * running.
 */
package com.example.domino.net

import com.example.domino.SERVER_PORT
import java.io.File

fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toInt() ?: SERVER_PORT
    val host = HostSession(port, object : NetListener {
        override fun onView(view: GameView) {}
        override fun onEvent(text: String) = println(text)
        override fun onDisconnected(msg: String) = println(msg)
        override fun onError(msg: String) = println("Ошибка: $msg")
    }, File(args.getOrNull(1) ?: "update"), File(args.getOrNull(2) ?: "data"))
    System.`in`.bufferedReader().forEachLine { line ->
        if (line.trim() == "start") {
            println(if (host.forceStart()) "Партия начата" else "Начать партию не удалось: нет игроков или партия уже идёт")
        }
    }
}
