/*
 * Tests the domino server end to end over real sockets on a free local port. It covers one-shot
 * JSON line requests, plain HTTP and a WebSocket on the same port, hall chat with a name registry
 * kept in the data directory, a table game against a bot with reconnects and spectators, and the
 * command-line entry point driven through stdin. Line is the client every test talks through. Each
 * test gets a fresh HostSession built from the fields, and restart swaps it for a new one on the
 * same port and data directory.
 */
package com.example.domino.net

import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.File
import java.io.PipedInputStream
import java.io.PipedOutputStream
import java.io.PrintStream
import java.io.PrintWriter
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files
import kotlin.concurrent.thread

/** A client of the line protocol, as the app's and a browser's sockets talk to the server. */
class Line(port: Int) : AutoCloseable {
    /**
     * The 10-second read timeout makes a missing reply fail the test instead of hanging it.
     */
    val socket = Socket("127.0.0.1", port).apply { soTimeout = 10_000 }
    private val reader = socket.getInputStream().bufferedReader()
    /**
     * Autoflush is on, so each println reaches the server at once without an explicit flush.
     */
    private val writer = PrintWriter(socket.getOutputStream().writer(), true)
    /**
     * Each message is one JSON object on one line, built from the pairs, e.g. send("t" to
     * "status") writes {"t":"status"}.
     */
    fun send(vararg kv: Pair<String, Any>) = writer.println(JSONObject(kv.toMap()).toString())
    fun read(): JSONObject = JSONObject(reader.readLine())
    /** The next message of type [t], skipping the others. */
    fun next(t: String): JSONObject { while (true) { val m = read(); if (m.getString("t") == t) return m } }
    override fun close() = socket.close()
}

/**
 * Binding port 0 lets the OS choose a free port, which is released again before the server binds
 * it.
 */
fun freePort(): Int = ServerSocket(0).use { it.localPort }

/** A server log that nobody reads. */
val quiet = object : NetListener {
    override fun onView(view: GameView) {}
    override fun onDisconnected(msg: String) {}
    override fun onError(msg: String) {}
}

/** A published update: version 18 «1.8.0» and a small Domino.apk. */
fun updateDir(): File = Files.createTempDirectory("update").toFile().apply {
    // The first line is the version code and the second the name, as the status and version
    // asserts read them back.
    File(this, "version.txt").writeText("18\n1.8.0\n")
    // The bytes cycle through 0..250, so a truncated or reordered download fails the array
    // comparison.
    File(this, "Domino.apk").writeBytes(ByteArray(40_000) { (it % 251).toByte() })
}

class ServerTest {
    private val events = mutableListOf<String>()
    private val listener = object : NetListener {
        override fun onView(view: GameView) {}
        override fun onEvent(text: String) { synchronized(events) { events += text } }
        override fun onDisconnected(msg: String) {}
        override fun onError(msg: String) {}
    }
    /**
     * JUnit makes a new instance per test method, so each test gets its own port, update copy and
     * empty data directory.
     */
    private val port = freePort()
    private val update = updateDir()
    private val data = Files.createTempDirectory("data").toFile()
    private var host = HostSession(port, listener, update, data)

    @After
    fun stop() = host.close()

    /** A new server on the same port; the old socket is freed once its accept thread wakes up. */
    private fun restart(update: File?) {
        host.close()
        // Tries up to 100 times, 50 ms apart (about 5 s), while the constructor throws because the
        // port is still bound; the non-local return leaves restart at the first success.
        repeat(100) { runCatching { host = HostSession(port, listener, update, data); return }; Thread.sleep(50) }
    }

    /**
     * Opens one connection per request and returns only the first reply line.
     */
    private fun ask(t: String) = Line(port).use { it.send("t" to t); it.read() }

    /**
     * readBytes waits for the server to close the connection. The head is searched as ISO-8859-1
     * so that character and byte indexes match; the first head line is the status and the bytes
     * after the blank line are the body.
     */
    private fun http(path: String): Pair<String, ByteArray> = Socket("127.0.0.1", port).use { s ->
        s.getOutputStream().write("GET $path HTTP/1.1\r\nHost: x\r\n\r\n".toByteArray())
        val all = s.getInputStream().readBytes()
        val end = String(all, Charsets.ISO_8859_1).indexOf("\r\n\r\n")
        String(all, 0, end, Charsets.UTF_8).lines()[0] to all.copyOfRange(end + 4, all.size)
    }

    @Test
    fun oneShotRequestsWithAndWithoutAnUpdate() {
        val st = ask("status")
        // A fresh server has no players and no game, and reports the published code 18 and name.
        assertEquals(listOf(0, false, 18, "1.8.0"), listOf(st["players"], st["playing"], st["code"], st["name"]))
        val rooms = ask("rooms").getJSONArray("list")
        assertEquals(3, rooms.length())
        assertEquals("Стол 1", rooms.getJSONObject(0).getString("title"))
        assertEquals(4, rooms.getJSONObject(0).getInt("max"))
        val v = ask("version")
        assertEquals(listOf(18, "1.8.0", 40_000), listOf(v["code"], v["name"], v["size"]))
        Line(port).use { c ->
            c.send("t" to "apk")
            val input = DataInputStream(c.socket.getInputStream())
            // The header is read byte by byte up to the newline, so no buffering swallows the
            // start of the binary file that follows.
            val head = generateSequence { input.read().takeIf { it != '\n'.code } }.map { it.toByte() }.toList()
            assertEquals(40_000, JSONObject(String(head.toByteArray())).getInt("size"))
            // The file runs to the end of the stream, so the server must close after sending it.
            assertArrayEquals(File(update, "Domino.apk").readBytes(), input.readBytes())
        }
        // Without an update directory, the version code drops to 0 and apk answers with an error
        // message.
        restart(null)
        assertEquals(0, ask("version").getInt("code"))
        assertEquals("Обновление не опубликовано", ask("apk").getString("msg"))
    }

    @Test
    fun httpForABrowser() {
        val (status, page) = http("/")
        assertEquals("HTTP/1.1 200 OK", status)
        assertTrue(String(page).contains("Скачать последний APK"))
        // The status page summarizes three tables and the waiting state.
        assertTrue(String(http("/status").second).contains("Столов: 3. Игроков: 0, ждём игроков"))
        assertEquals("HTTP/1.1 404 Not Found", http("/favicon.png").first)
        assertArrayEquals(File(update, "Domino.apk").readBytes(), http("/Domino.apk").second)
        assertEquals("HTTP/1.1 404 Not Found", http("/nothing").first)
    }

    @Test
    fun webSocketCarriesTheLineProtocol() = Socket("127.0.0.1", port).use { s ->
        s.soTimeout = 10_000
        val out = s.getOutputStream()
        // The key and the expected accept value are the RFC 6455 example pair; the accept is the
        // base64 SHA-1 of the key joined with the protocol GUID.
        out.write(("GET /ws HTTP/1.1\r\nHost: x\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n" +
            "Sec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\nSec-WebSocket-Version: 13\r\n\r\n").toByteArray())
        val input = DataInputStream(s.getInputStream())
        val head = StringBuilder()
        // The head is read byte by byte to the blank line, so the frame that follows stays unread
        // in the stream.
        while (!head.endsWith("\r\n\r\n")) head.append(input.read().toChar())
        assertTrue(head.toString(), head.startsWith("HTTP/1.1 101"))
        assertTrue(head.contains("Sec-WebSocket-Accept: s3pPLMBiTxaQ9kYGzzhZRbK+xOo="))   // RFC 6455's example
        val body = """{"t":"status"}""".toByteArray()
        val mask = byteArrayOf(1, 2, 3, 4)
        // 0x81 is FIN plus the text opcode. The second byte sets the mask bit 0x80 with length 14,
        // the size of {"t":"status"}, which fits the 7-bit field below 126. Each payload byte is
        // XORed with mask[i % 4].
        out.write(byteArrayOf(0x81.toByte(), (0x80 or body.size).toByte()) + mask +
            ByteArray(body.size) { (body[it].toInt() xor mask[it % 4].toInt()).toByte() })
        // Server frames arrive unmasked, so the next byte is the payload length itself; this holds
        // only while the reply stays under 126 bytes.
        assertEquals(0x81, input.read())
        val reply = ByteArray(input.read()).also { input.readFully(it) }
        assertEquals(18, JSONObject(String(reply)).getInt("code"))
    }

    @Test
    fun hallChatAndTheNameRegistry() {
        val a = Line(port).apply { send("t" to "hall", "name" to "Аня", "id" to "dev-a") }
        // A fresh data directory gives an empty hall history.
        assertEquals(0, a.next("chat_history").getJSONArray("list").length())
        val b = Line(port).apply { send("t" to "hall", "name" to "Боря", "id" to "dev-b"); next("chat_history") }
        // The text arrives trimmed with seq 1, and both the sender and the other client receive
        // it.
        a.send("t" to "chat", "text" to "  привет  ")
        for (c in listOf(a, b)) {
            val m = c.next("chat")
            assertEquals(listOf("Аня", "привет", 1L, true), listOf(m["from"], m["text"], m.getLong("seq"), m["dl"]))
        }
        // Marking seq 1 read in the hall scope tells the other member who read it.
        b.send("t" to "read", "scope" to "hall", "seq" to 1)
        assertEquals("Боря", a.next("chat_read").getString("by"))
        // The avatar set here appears on the next message.
        a.send("t" to "avatar", "av" to "🦊")
        a.send("t" to "chat", "text" to "ещё")
        val m2 = b.next("chat")
        assertEquals(listOf(2L, "🦊"), listOf(m2.getLong("seq"), m2["av"]))
        // The name check ignores case, so "АНЯ" from another device is refused.
        Line(port).use { c -> c.send("t" to "hall", "name" to "АНЯ", "id" to "dev-c"); assertEquals("Имя «АНЯ» уже занято", c.next("error")["msg"]) }
        // names.txt keeps the name for its device across a restart.
        a.close(); b.close()
        restart(update)
        // After restart, names.txt still ties Аня to dev-a: another device is refused, while dev-a
        // gets back in with an empty history.
        Line(port).use { c -> c.send("t" to "hall", "name" to "Аня", "id" to "dev-c"); assertEquals("error", c.read()["t"]) }
        Line(port).use { c -> c.send("t" to "hall", "name" to "Аня", "id" to "dev-a"); assertEquals(0, c.next("chat_history").getJSONArray("list").length()) }
    }

    /** Plays the seat's turn as the rules allow: the first legal move, else draw, else pass. */
    private fun Line.move(st: JSONObject) {
        val legal = st.getJSONArray("legal")
        if (legal.length() > 0) send("t" to "play", "id" to legal.getJSONObject(0).getInt("id"), "side" to legal.getJSONObject(0).getString("side"))
        else if (st.getInt("boneyard") > 0) send("t" to "draw") else send("t" to "pass")
    }

    @Test
    fun tableWithBotSpectatorsChatAndReconnect() {
        // Only rooms 0 to 2 exist, as the three-room list shows.
        Line(port).use { it.send("t" to "join", "name" to "X", "room" to 7); assertEquals("Нет такого стола", it.read()["msg"]) }
        var a = Line(port).apply { send("t" to "join", "name" to "Аня", "id" to "dev-a", "room" to 0, "av" to "🐼") }
        val lobby = a.next("lobby")
        assertEquals(listOf("Аня", 0), listOf(lobby.getJSONArray("names")[0], lobby["you"]))
        a.send("t" to "draw")
        assertEquals("Игра не начата", a.next("error")["msg"])
        // Readying with bot on starts the game at once, with Бот in seat 1.
        a.send("t" to "ready", "on" to true, "bot" to true)
        var st = a.next("state")
        assertEquals(listOf("Аня", "Бот"), st.getJSONArray("names").strings())
        // The test moves only on seat 0's turn; otherwise it waits for the state that the bot's
        // move sends.
        while (st.getString("status") == "PLAYING") {
            if (st.getInt("turn") == 0) a.move(st)
            st = a.next("state")
        }
        assertEquals(1, st.getInt("round"))
        // If the round ended rather than the whole game, next starts round 2 and states are
        // skipped until it shows.
        if (st.getString("status") == "ROUND_OVER") {
            a.send("t" to "next")
            while (st.getInt("round") != 2) st = a.next("state")
        }
        a.send("t" to "chat", "text" to "за столом")
        assertEquals("table", a.next("chat")["scope"])

        // A dropped player's seat is held; the same id comes back to it mid-game.
        a.close()
        // Rejoining with the same id during a game restores seat 0 instead of opening a lobby.
        a = Line(port).apply { send("t" to "join", "name" to "Аня", "id" to "dev-a", "room" to 0) }
        assertEquals(0, a.next("state").getInt("seat"))
        a.close()

        // Four seats at a table; the fifth person watches.
        val four = (1..4).map { i -> Line(port).apply { send("t" to "join", "name" to "P$i", "id" to "p$i", "room" to 1); next("lobby") } }
        Line(port).use { v ->
            v.send("t" to "join", "name" to "Зритель", "id" to "v", "room" to 1)
            // you = -1 marks a spectator, who cannot ready up until the next game.
            assertEquals(-1, v.next("lobby").getInt("you"))
            v.send("t" to "ready", "on" to true)
            assertEquals("Вы зритель: место в следующей партии", v.next("error")["msg"])
        }
        four.forEach { it.close() }
    }

    @Test
    fun mainStartsTheServerAndTypedStartReachesForceStart() {
        // Closing the test's own server frees the port for the one main starts.
        host.close()
        val typed = PipedOutputStream()
        val printed = ByteArrayOutputStream()
        val (stdin, stdout) = System.`in` to System.out
        // Commands are typed into a pipe in place of stdin, and stdout is captured for the
        // asserts.
        System.setIn(PipedInputStream(typed))
        System.setOut(PrintStream(printed, true, "UTF-8"))
        try {
            // main takes the port, update path and data path, and runs on its own thread because
            // it reads stdin.
            val server = thread { main(arrayOf(port.toString(), update.path, data.path)) }
            var connected: Line? = null
            // Polls every 100 ms until main's server accepts connections.
            while (connected == null) connected = runCatching { Line(port) }.getOrNull() ?: run { Thread.sleep(100); null }
            val a = connected
            a.send("t" to "join", "name" to "Аня", "id" to "dev-a", "room" to 0)
            a.next("lobby")
            // Typing start forces the game to begin with one player, filling the empty seat with
            // Бот.
            typed.write("start\n".toByteArray()); typed.flush()
            assertEquals(listOf("Аня", "Бот"), a.next("state").getJSONArray("names").strings())
            // Closing the pipe ends main's input; the join waits at most 5 s, and the server must
            // still answer afterwards.
            typed.close()
            server.join(5_000)
            assertTrue(printed.toString("UTF-8"), printed.toString("UTF-8").contains("Партия начата"))
            assertEquals(1, ask("status").getInt("players"))   // the server outlives the end of its input
        } catch (e: Exception) {
            // A failure carries the captured console output, so the server's own messages show in
            // the report.
            throw AssertionError(printed.toString("UTF-8"), e)
        } finally {
            System.setIn(stdin); System.setOut(stdout)
        }
    }
}
