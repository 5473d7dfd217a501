/*
 * WebSocket (RFC 6455) on the server's own socket: handshake answers the upgrade request, and
 * lines turns the frames into the same line protocol that plain TCP clients speak. Each text
 * message from the client reads as one line; each line written goes out as one text frame.
 */
package com.example.domino.net

import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStream
import java.io.PrintWriter
import java.io.Writer
import java.security.MessageDigest
import java.util.Base64

/** WebSocket для браузера: рукопожатие и текстовые кадры со строками протокола. */
object WebSocket {
    private const val GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11"

    /**
     * Дочитывает заголовки запроса `GET /ws` и отвечает 101 Switching Protocols.
     * false — в запросе нет Sec-WebSocket-Key, то есть это не WebSocket.
     */
    fun handshake(out: OutputStream, reader: BufferedReader): Boolean {
        var key: String? = null
        while (true) {
            val h = reader.readLine() ?: return false
            if (h.isEmpty()) break
            if (h.substringBefore(':').trim().equals("Sec-WebSocket-Key", ignoreCase = true)) {
                key = h.substringAfter(':').trim()
            }
        }
        if (key.isNullOrEmpty()) return false
        val accept = Base64.getEncoder().encodeToString(
            MessageDigest.getInstance("SHA-1").digest((key + GUID).toByteArray(Charsets.US_ASCII))
        )
        out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n" +
            "Sec-WebSocket-Accept: $accept\r\n\r\n").toByteArray(Charsets.US_ASCII))
        out.flush()
        return true
    }

    /** Читатель строк из входящих кадров и писатель, чьи строки уходят текстовыми кадрами. */
    fun lines(input: InputStream, output: OutputStream): Pair<BufferedReader, PrintWriter> =
        BufferedReader(InputStreamReader(Frames(input), Charsets.UTF_8)) to
            PrintWriter(TextFrames(output), true)

    /** Полезная нагрузка кадров клиента подряд; каждое сообщение кончается переводом строки. */
    private class Frames(input: InputStream) : InputStream() {
        private val data = DataInputStream(input)
        private var payload = ByteArray(0)
        private var pos = 0
        private var ended = false

        override fun read(): Int {
            if (!fill()) return -1
            return payload[pos++].toInt() and 0xFF
        }

        override fun read(b: ByteArray, off: Int, len: Int): Int {
            if (len == 0) return 0
            if (!fill()) return -1
            val n = minOf(len, payload.size - pos)
            System.arraycopy(payload, pos, b, off, n)
            pos += n
            return n
        }

        /** false — close-кадр или обрыв: дальше конец потока. */
        private fun fill(): Boolean {
            while (pos >= payload.size) {
                if (ended || !nextFrame()) { ended = true; return false }
            }
            return true
        }

        private fun nextFrame(): Boolean {
            val b0 = data.read()
            val b1 = data.read()
            if (b0 < 0 || b1 < 0) return false
            val opcode = b0 and 0x0F
            val len = when (val l = b1 and 0x7F) {
                126 -> data.readUnsignedShort().toLong()
                127 -> data.readLong()
                else -> l.toLong()
            }
            // Кадры клиента всегда замаскированы (RFC 6455, 5.3).
            val mask = if (b1 and 0x80 != 0) ByteArray(4).also { data.readFully(it) } else null
            val body = ByteArray(len.toInt())
            data.readFully(body)
            if (mask != null) for (i in body.indices) body[i] = (body[i].toInt() xor mask[i % 4].toInt()).toByte()
            if (opcode == 0x8) return false
            // ping/pong и прочие служебные кадры пропускаем.
            payload = if (opcode >= 0x8) ByteArray(0)
            else if (b0 and 0x80 != 0 && body.lastOrNull() != '\n'.code.toByte()) body + '\n'.code.toByte()
            else body
            pos = 0
            return true
        }
    }

    /** Каждая строка, записанная в PrintWriter, уходит одним текстовым кадром без маски. */
    private class TextFrames(private val out: OutputStream) : Writer() {
        private val line = StringBuilder()

        override fun write(cbuf: CharArray, off: Int, len: Int) {
            for (i in off until off + len) {
                when (val c = cbuf[i]) {
                    '\n' -> { send(line.toString().toByteArray(Charsets.UTF_8)); line.setLength(0) }
                    '\r' -> {}
                    else -> line.append(c)
                }
            }
        }

        private fun send(body: ByteArray) {
            val frame = ByteArrayOutputStream()
            frame.write(0x81)   // FIN + текстовый кадр
            when {
                body.size < 126 -> frame.write(body.size)
                body.size < 65536 -> { frame.write(126); DataOutputStream(frame).writeShort(body.size) }
                else -> { frame.write(127); DataOutputStream(frame).writeLong(body.size.toLong()) }
            }
            frame.write(body)
            out.write(frame.toByteArray())
            out.flush()
        }

        override fun flush() = out.flush()
        override fun close() = out.close()
    }
}
