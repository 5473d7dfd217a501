/*
 * Talks to the lobby server with one TCP exchange per call: connect, write one JSON line, read one
 * JSON line, close. rooms turns the reply's list into RoomInfo values, and status turns the reply
 * into a ServerStatus. Each call blocks for up to the two 5-second timeouts and throws IOException
 * or JSONException on failure.
 */
package com.example.domino.net

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.InetSocketAddress
import java.net.Socket
import org.json.JSONObject

/** Клиент сервера лобби: разовый запрос-ответ по TCP (сообщения с полем `t`). */
object ServerApi {

    private fun request(host: String, port: Int, msg: JSONObject): JSONObject {
        Socket().use { s ->
            s.connect(InetSocketAddress(host, port), 5000)
            // Without a read timeout, a silent server would make readLine wait forever instead of
            // throwing SocketTimeoutException.
            s.soTimeout = 5000
            s.getOutputStream().write((msg.toString() + "\n").toByteArray())
            // Only the first line is read, so the server must answer with a single
            // newline-terminated JSON object.
            val line = BufferedReader(InputStreamReader(s.getInputStream(), Charsets.UTF_8)).readLine()
                ?: throw IOException("пустой ответ сервера")
            return JSONObject(line)
        }
    }

    fun rooms(host: String, port: Int): List<RoomInfo> {
        val r = request(host, port, JSONObject().put("t", "rooms"))
        // getJSONArray and the getX calls throw on a missing field, so one malformed room entry
        // fails the whole list.
        val arr = r.getJSONArray("list")
        return List(arr.length()) { i ->
            val o = arr.getJSONObject(i)
            val names = o.getJSONArray("names")
            RoomInfo(
                id = o.getInt("id"),
                title = o.getString("title"),
                players = o.getInt("players"),
                max = o.getInt("max"),
                playing = o.getBoolean("playing"),
                names = List(names.length()) { names.getString(it) },
            )
        }
    }

    fun status(host: String, port: Int): ServerStatus {
        val r = request(host, port, JSONObject().put("t", "status"))
        return ServerStatus(
            players = r.optInt("players"),
            playing = r.optBoolean("playing"),
            versionCode = r.optInt("code"),
            versionName = r.optString("name"),
        )
    }
}
