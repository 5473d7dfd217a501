/*
 * Runs one TCP server port that serves three kinds of client, told apart by the first line:
 * WebSocket, browser HTTP, and newline-delimited JSON. The init block starts an accept thread and
 * a five-second timer. acceptLoop gives each socket its own thread running serve, which dispatches
 * to serveHttp or serveLines. serveLines either answers a one-shot query and closes the socket, or
 * keeps a join or hall session reading until EOF, timeout or a parse error. hallPeers and hallChat
 * are guarded by lock; the same lock and timer executor are also passed to every Room. close stops
 * the rooms, the hall sockets, the timers and finally the listening socket.
 */
package com.example.domino.net

import java.io.BufferedReader
import java.io.File
import java.io.OutputStream
import java.io.PrintWriter
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

/**
 * Сервер: принимает подключения, ведёт общий чат и направляет игроков
 * в один из ROOM_COUNT столов. Общие поля (hallPeers, hallChat) защищены `lock`.
 *
 * Первая строка соединения определяет его тип:
 *  - `GET /ws ` — WebSocket, дальше тот же строковый протокол;
 *  - `GET ` — HTTP-страница для браузера ([serveHttp]);
 *  - иначе JSON-запрос: status / apk / hall / rooms / version / join ([serveLines]).
 */
class HostSession(
    private val port: Int,
    private val listener: NetListener,
    /** Папка с опубликованным обновлением (version.txt + Domino.apk); null = шара отключена. */
    private val updateDir: File? = null,
    /** Папка данных сервера (для persisted-регистра имён). */
    private val dataDir: File? = null
) {
    /**
     * Passed to every Room and used here for hallPeers and hallChat, so hall and room work share
     * one monitor.
     */
    private val lock = Any()
    /**
     * Bound in a property initializer, which runs before the init block, so a bind failure throws
     * out of the constructor before the accept thread exists.
     */
    private val server = ServerSocket(port)
    private val lanIp: String = localIpv4() ?: "?"
    /**
     * Volatile because close writes it on the caller's thread while acceptLoop reads it on the
     * accept thread.
     */
    @Volatile private var running = true
    /**
     * A single daemon thread, so scheduled tasks run one after another and do not keep the JVM
     * alive; the rooms receive it too.
     */
    private val timers = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "timers").apply { isDaemon = true }
    }
    /**
     * mkdirs runs before the file path is built; with a null dataDir the registry receives null
     * instead of a file.
     */
    private val names = NameRegistry(dataDir?.also { it.mkdirs() }?.let { File(it, "names.txt") })
    /**
     * Rooms are indexed 0 until ROOM_COUNT, and the join request's "room" field picks one by that
     * index.
     */
    val rooms: List<Room> = List(ROOM_COUNT) { Room(it, lock, timers, listener) }

    // Общий чат (лобби): общий список под [lock].
    private val hallPeers = ArrayList<Peer>()
    private val hallChat = ChatLog()

    companion object {
        const val ROOM_COUNT = 3
        /** Таймаут чтения для игроков и участников общего чата. */
        const val READ_TIMEOUT_MS = 45_000
    }

    init {
        thread(name = "accept") { acceptLoop() }
        // First run 5 seconds after construction, then every 5 seconds, checking all rooms in turn
        // on the timer thread.
        timers.scheduleAtFixedRate({ rooms.forEach { it.checkAway() } }, 5, 5, TimeUnit.SECONDS)
        listener.onEvent("Сервер слушает порт $port, адрес в сети: $lanIp")
    }

    /** Пытается начать партию на каждом столе; true, если удалось хотя бы на одном. */
    fun forceStart(): Boolean = rooms.map { it.forceStart() }.any { it }

    /**
     * running is cleared first so that, once server.close makes accept throw, acceptLoop returns
     * instead of looping.
     */
    fun close() {
        running = false
        rooms.forEach { it.close() }
        synchronized(lock) {
            hallPeers.forEach { try { it.socket.close() } catch (_: Exception) {} }
            hallPeers.clear()
        }
        timers.shutdownNow()
        try { server.close() } catch (_: Exception) {}
    }

    /** accept-цикл: каждое входящее соединение обслуживается в своём потоке. */
    private fun acceptLoop() {
        while (running) {
            // Any accept failure, including the one caused by close, ends the loop for good.
            val s = try {
                server.accept()
            } catch (_: Exception) {
                return
            }
            // One thread per connection, with no upper bound on how many run at once.
            thread(name = "peer") { serve(s) }
        }
    }

    /**
     * Читает первую строку с клиента и выбирает обработчик: WebSocket, HTTP
     * или строковый JSON-протокол.
     * @param s подключённый сокет клиента.
     */
    private fun serve(s: Socket) {
        val reader = s.getInputStream().bufferedReader()
        // Autoflush is on, so every println reaches the socket at once.
        val out = PrintWriter(s.getOutputStream().writer(), true)

        val first = try {
            reader.readLine()
        } catch (_: Exception) {
            null
        }

        // The trailing space matches exactly the path /ws: "GET /ws HTTP/1.1" takes this branch,
        // while "GET /wsx HTTP/1.1" falls through to the HTTP branch below.
        if (first != null && first.startsWith("GET /ws ")) {
            // The buffered reader is handed over so header lines already buffered by it are read
            // there; a failed or throwing handshake just closes the socket.
            if (!(try { WebSocket.handshake(s.getOutputStream(), reader) } catch (_: Exception) { false })) {
                s.close()
                return
            }
            val (wsReader, wsOut) = WebSocket.lines(s.getInputStream(), s.getOutputStream())
            // The first WebSocket message plays the role of the first protocol line.
            serveLines(s, wsReader, wsOut, try { wsReader.readLine() } catch (_: Exception) { null })
            return
        }
        // Must follow the /ws check, since every WebSocket request also starts with "GET ".
        if (first != null && first.startsWith("GET ")) {
            serveHttp(s, first, reader)
            return
        }
        // A null first line (EOF or read error) also lands here, and serveLines then closes the
        // socket.
        serveLines(s, reader, out, first)
    }

    /**
     * Строковый протокол: первая строка — JSON-запрос. Служебные запросы
     * обслуживаются и закрываются сразу; `join` сажает игрока за стол и читает
     * его ходы до EOF. Всё остальное — закрыть сокет.
     */
    private fun serveLines(s: Socket, reader: BufferedReader, out: PrintWriter, firstLine: String?) {
        // Unparsable JSON yields null, so the request falls through to the final close.
        val req = firstLine?.let { try { JSONObject(it) } catch (_: Exception) { null } }
        // There is no else branch: "join" and unknown types fall through to the checks below.
        when (req?.optString("t")) {
            "status" -> { sendStatus(s, out); return }
            "apk" -> { sendApk(s, out); return }
            "hall" -> { serveHall(s, reader, out, req!!); return }
            "rooms" -> { sendRooms(s, out); return }
            "version" -> { sendVersion(s, out); return }
        }
        if (req != null && req.optString("t") == "join") {
            // Trimmed and cut to 16 characters, so "  Alexander the Great " becomes "Alexander the
            // Gr"; a blank name becomes the default.
            val name = req.optString("name").trim().take(16).ifBlank { "Игрок" }
            // Without an id the name itself becomes the key for the name registry and the room.
            val id = req.optString("id").ifBlank { name }
            // A missing field gives 0; a negative index or one of 3 or more gives null here.
            val room = rooms.getOrNull(req.optInt("room", 0))
            if (room == null) {
                out.println(errorJson("Нет такого стола").toString())
                s.close()
                return
            }
            // If no line arrives within 45 seconds, readLine throws, which ends the loop below and
            // frees the seat.
            s.soTimeout = READ_TIMEOUT_MS
            // Бронь имени: одна учётка на весь сервер, вход по чужому имени запрещён.
            names.reserve(id, name)?.let { err ->
                out.println(errorJson(err).toString())
                s.close()
                return
            }
            // admit returns a peer or an error text; a null peer means the player was rejected.
            val (peer, error) = room.admit(s, out, name, id, req.optString("av"))
            if (peer == null) {
                out.println(errorJson(error ?: "Не удалось войти").toString())
                s.close()
                return
            }
            try {
                while (true) {
                    // EOF returns from the method, but the finally block still calls gone.
                    val line = reader.readLine() ?: return
                    // A line that is not valid JSON throws and ends the session.
                    val m = JSONObject(line)
                    // ping только поддерживает соединение.
                    if (m.optString("t") != "ping") {
                        // An error text from the room goes back only to the player who sent the
                        // action.
                        room.action(peer, m)?.let { err -> peer.send(errorJson(err)) }
                    }
                }
            } catch (_: Exception) {
            } finally {
                // Соединение закрыто или оборвалось — освобождаем место за столом.
                room.gone(peer)
            }
            return
        }
        s.close()
    }

    /** Общий чат: рассылает сообщения, аватары и отметки о прочтении всем участникам. */
    private fun serveHall(s: Socket, reader: BufferedReader, out: PrintWriter, req: JSONObject) {
        val name = req.optString("name").trim().take(16).ifBlank { "Игрок" }
        val id = req.optString("id").ifBlank { name }
        // The same 45-second limit as for players, so a silent hall client is dropped.
        s.soTimeout = READ_TIMEOUT_MS
        names.reserve(id, name)?.let { err ->
            out.println(errorJson(err).toString())
            s.close()
            return
        }
        val peer = Peer(s, out, name, id)
        peer.avatar = cleanAvatar(req.optString("av"))
        // Adding the peer and sending history under the same lock as postHall means a concurrent
        // post runs wholly before or wholly after this step.
        synchronized(lock) {
            hallPeers.add(peer)
            peer.send(hallChat.historyJson("hall"))
        }
        listener.onEvent("[общий чат] подключился: $name (${s.inetAddress.hostAddress})")
        try {
            while (true) {
                val line = reader.readLine() ?: break
                val m = JSONObject(line)
                when (m.optString("t")) {
                    "avatar" -> peer.avatar = cleanAvatar(m.optString("av"))
                    "chat" -> postHall(peer, m.optString("text"))
                    "read" -> synchronized(lock) {
                        // A missing or non-positive seq is ignored; otherwise every hall peer,
                        // including the reader, gets the read mark.
                        val seq = m.optLong("seq")
                        if (seq > 0L) {
                            hallPeers.forEach { it.send(chatReadJson("hall", seq, peer.name)) }
                        }
                    }
                }
            }
        } catch (_: Exception) {
        } finally {
            // The peer is removed under lock before the socket is closed, so later broadcasts skip
            // it.
            synchronized(lock) {
                hallPeers.remove(peer)
            }
            try { s.close() } catch (_: Exception) {}
            listener.onEvent("[общий чат] вышел: $name")
        }
    }

    private fun postHall(from: Peer, raw: String) {
        val text = cleanChatText(raw)
        // Text that comes out empty after cleaning is dropped without being stored.
        if (text.isEmpty()) return
        synchronized(lock) {
            val msg = hallChat.add(
                ChatMessage("hall", from.name, text, System.currentTimeMillis(), from.avatar,
                    delivered = hallPeers.size > 1)
            )
            // The sender is in hallPeers too, so it receives its own message back as stored.
            hallPeers.forEach { it.send(msg.toJson()) }
        }
    }

    // ── HTTP и служебные запросы ────────────────────────────────────────────────

    private fun publishedVersion(): Pair<Int, String>? {
        val dir = updateDir ?: return null
        val v = File(dir, "version.txt").takeIf { it.exists() } ?: return null
        val lines = v.readLines()
        // version.txt holds the integer code on line one and the display name on line two, so
        // "12\n1.4" gives (12, "1.4"); a non-numeric first line means nothing is published.
        val code = lines.getOrNull(0)?.trim()?.toIntOrNull() ?: return null
        return code to (lines.getOrNull(1)?.trim() ?: "")
    }

    private fun totalPlayers() = rooms.sumOf { it.playerCount() }

    private fun sendStatus(s: Socket, out: PrintWriter) {
        try {
            val v = publishedVersion()
            // code 0 and an empty name mean no version is published.
            val js = JSONObject().put("t", "status").put("players", totalPlayers())
                .put("playing", rooms.any { it.isPlaying() })
                .put("code", v?.first ?: 0).put("name", v?.second ?: "")
            out.println(js.toString())
        } finally {
            // The socket is closed even if building the reply throws.
            s.close()
        }
    }

    /** Список столов для экрана выбора. */
    private fun sendRooms(s: Socket, out: PrintWriter) {
        try {
            val arr = JSONArray()
            rooms.forEach { arr.put(it.info()) }
            out.println(JSONObject().put("t", "rooms").put("list", arr).toString())
        } finally {
            s.close()
        }
    }

    /**
     * HTTP-раздача для браузера телефона: главная, статус, скачать APK. Тот же
     * ServerSocket, что слушает и LAN-клиенты — различаем первой строкой запроса.
     */
    private fun serveHttp(s: Socket, requestLine: String, reader: BufferedReader) {
        try {
            // Browser requests get a 5-second read limit instead of the player timeout.
            s.soTimeout = 5_000
            // Дочитываем заголовки запроса до пустой строки.
            do {
                val h = reader.readLine()
            } while (!h.isNullOrEmpty())
            // The second token minus its query: "GET /status?x=1 HTTP/1.1" gives "/status"; a
            // missing token gives "/".
            val path = requestLine.split(' ').getOrNull(1)?.substringBefore('?') ?: "/"
            val apk = updateDir?.let { File(it, "Domino.apk") }?.takeIf { it.exists() }
            val out = s.getOutputStream()
            when {
                path == "/" || path == "/index.html" -> {
                    // The path is relative to the working directory; without that file the
                    // generated status page is sent instead.
                    val html = File("web", "index.html").takeIf { it.exists() }?.readBytes()
                        ?: statusPage().toByteArray()
                    writeHttp(out, "200 OK", "text/html; charset=utf-8", html)
                }
                path == "/status" -> writeHttp(out, "200 OK", "text/html; charset=utf-8", statusPage().toByteArray())
                path == "/favicon.png" || path == "/favicon.ico" -> {
                    val ico = File("web", "favicon.png").takeIf { it.exists() }?.readBytes()
                    if (ico != null) writeHttp(out, "200 OK", "image/png", ico)
                    else writeHttp(out, "404 Not Found", "text/plain; charset=utf-8", "Не найдено".toByteArray())
                }
                // The APK is streamed from the file with Content-Length taken from its size;
                // without a published APK this path gets the 404 branch.
                apk != null && path == "/Domino.apk" -> {
                    val head = "HTTP/1.1 200 OK\r\nContent-Type: application/vnd.android.package-archive\r\n" +
                        "Content-Length: ${apk.length()}\r\nContent-Disposition: attachment; filename=\"Domino.apk\"\r\n" +
                        "Connection: close\r\n\r\n"
                    out.write(head.toByteArray())
                    apk.inputStream().use { it.copyTo(out) }
                    listener.onEvent("[загрузка] APK скачан через браузер: ${s.inetAddress.hostAddress}")
                }
                else -> writeHttp(out, "404 Not Found", "text/plain; charset=utf-8", "Не найдено".toByteArray())
            }
            // Flushes before finally closes the socket, so the whole response is sent.
            out.flush()
        } catch (_: Exception) {
        } finally {
            s.close()
        }
    }

    /**
     * Does not flush; serveHttp flushes once after the branch. "Connection: close" matches the
     * socket being closed after one response.
     */
    private fun writeHttp(out: OutputStream, status: String, type: String, body: ByteArray) {
        out.write((
            "HTTP/1.1 $status\r\nContent-Type: $type\r\nContent-Length: ${body.size}\r\n" +
                "Connection: close\r\n\r\n"
        ).toByteArray())
        out.write(body)
    }

    /** Страница для телефона: статус сервера, текущая версия, ссылка на скачивание. */
    private fun statusPage(): String {
        val v = publishedVersion()
        val play = rooms.any { it.isPlaying() }
        val state = if (play) "партия идёт" else "ждём игроков"
        // The link depends only on the APK file, so with no readable version.txt the version text
        // is empty.
        val link = if (updateDir?.let { File(it, "Domino.apk").exists() } == true)
            "<p><a href=\"/Domino.apk\" style=\"font-size:20px\">Скачать последний APK</a></p>" +
                "<p>Версия ${v?.second ?: ""}. Откройте файл на телефоне и разрешите установку из браузера.</p>"
        else "<p>APK ещё не опубликован.</p>"
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\">" +
            "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\"><title>Домино</title></head>" +
            "<body style=\"font-family:sans-serif;padding:16px;font-size:18px\">" +
            "<h2>Домино</h2><p>Сервер: <b>работает</b></p>" +
            "<p>Столов: ${rooms.size}. Игроков: ${totalPlayers()}, $state</p>" +
            link + "</body></html>"
    }

    // ── Обновление ──────────────────────────────────────────────────────────────

    /**
     * Версия опубликованного APK: `{t: version, code, name, size}`; `code = 0`, если
     * ничего не опубликовано.
     */
    private fun sendVersion(s: Socket, out: PrintWriter) {
        try {
            val v = publishedVersion()
            val r = if (v == null)
                JSONObject().put("t", "version").put("code", 0)
            else {
                // updateDir is non-null here, because publishedVersion returns null without it.
                val apk = File(updateDir!!, "Domino.apk")
                JSONObject().put("t", "version").put("code", v.first).put("name", v.second)
                    .put("size", if (apk.exists()) apk.length() else 0L)
            }
            out.println(r.toString())
            listener.onEvent("[версия] запрос версии от ${s.inetAddress.hostAddress}")
        } finally {
            s.close()
        }
    }

    /** Шара APK: берёт `Domino.apk` из папки обновления. */
    private fun sendApk(s: Socket, out: PrintWriter) {
        try {
            val apk = updateDir?.let { File(it, "Domino.apk") }?.takeIf { it.exists() }
            if (apk == null) {
                // The return still runs finally, so the client gets the error line and then EOF.
                out.println(errorJson("Обновление не опубликовано").toString())
                return
            }
            // println flushes through autoflush, so this size line is on the wire before the raw
            // bytes; the client reads exactly size bytes after the newline.
            out.println(JSONObject().put("t", "apk").put("size", apk.length()).toString())
            apk.inputStream().use { it.copyTo(s.getOutputStream()) }
            // The raw bytes go straight to the socket stream, bypassing the PrintWriter, so they
            // are flushed here.
            s.getOutputStream().flush()
            listener.onEvent("[загрузка] обновление отдано ${s.inetAddress.hostAddress}")
        } finally {
            s.close()
        }
    }
}
