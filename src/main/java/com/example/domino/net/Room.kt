/*
 * Runs one domino table: peers join through admit, leave through gone, and send commands through
 * action. Every public method and every scheduled bot step locks the shared lock, so socket
 * threads and the scheduler never change the peer list or the game at the same time. A null game
 * means the table is in the lobby, where seats follow list order. Each state broadcast during a
 * game also schedules at most one delayed bot step, and that step broadcasts again.
 */
package com.example.domino.net

import com.example.domino.game.Game
import com.example.domino.game.Status
import java.io.PrintWriter
import java.net.Socket
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

/** Один игровой стол: сидит до 4 игроков, остальные — зрители. */
class Room(
    val index: Int,
    private val lock: Any,
    private val scheduler: ScheduledExecutorService,
    private val listener: NetListener,
) {
    companion object {
        const val MAX_SEATS = 4            // мест за игровым полем
        const val MAX_PEOPLE = 8           // сколько всего может прийти за стол
        const val MIN_PLAYERS = 2
        const val BOT_DELAY_MS = 1200L
        const val ROUND_PAUSE_MS = 4000L
        const val AWAY_HOLD_MS = 120_000L  // сколько держим место отвалившегося
        const val ALL_AWAY_END_MS = 60_000L // если все игроки вышли — не ждём, завершаем через минуту
    }

    val title = "Стол ${index + 1}"
    private val peers = mutableListOf<Peer>()
    /**
     * Seat indices that the bot plays inside Game. It holds at most one seat, because
     * tryStartLocked adds a bot only when fewer than MIN_PLAYERS people are seated.
     */
    private val botSeats = mutableSetOf<Int>()
    val chat = ChatLog()
    private var game: Game? = null
    /**
     * The single pending bot step. scheduleBotLocked skips scheduling while this is set, and
     * botMoveLocked clears it first.
     */
    private var botTask: ScheduledFuture<*>? = null
    private var botWanted = false

    /**
     * Returns (peer, null) on success or (null, reason). A known id counts as a reconnect that
     * replaces the old Peer, so it is not blocked by the 8-person limit. The name check ignores
     * case and skips the same id. For example, with 8 peers a returning id gets in, but a new id
     * gets "Стол полон".
     */
    fun admit(s: Socket, out: PrintWriter, name: String, id: String, avatar: String): Pair<Peer?, String?> = synchronized(lock) {
        val old = peers.firstOrNull { it.id == id }
        val taken = peers.any { it.id != id && it.name.equals(name, ignoreCase = true) }
        val deny = when {
            taken -> "Имя «$name» уже занято за этим столом"
            old == null && peers.size >= MAX_PEOPLE -> "Стол полон"
            else -> null
        }
        if (deny != null) return null to deny
        val p = Peer(s, out, name, id)
        p.avatar = cleanAvatar(avatar)
        if (old != null) {
            // переподключение того же игрока: сохраняем место и готовность
            p.seat = old.seat
            p.ready = old.ready
            peers.remove(old)
            try { old.socket.close() } catch (_: Exception) {}
            listener.onEvent("[$title] $name вернулся на связь")
        } else {
            listener.onEvent("[$title] подключился: $name (${s.inetAddress.hostAddress})")
        }
        // The new peer is appended, so in the lobby assignSeatsLocked renumbers it by its new
        // position and the copied seat can change. During a game assignSeatsLocked returns early,
        // so the old seat is kept.
        peers.add(p)
        assignSeatsLocked()
        if (game == null) broadcastLobbyLocked()
        // Someone joining mid-game gets the state as seen from their own seat; spectators pass -1.
        game?.let { p.send(it.toJson(p.seat)) }
        p.send(chat.historyJson("table"))
        p to null
    }

    fun gone(p: Peer): Unit = synchronized(lock) {
        // A Peer already replaced by admit is no longer in the list, so a late disconnect from its
        // socket does nothing.
        if (!peers.contains(p)) return
        try { p.socket.close() } catch (_: Exception) {}
        if (game != null) {
            // посреди партии: сохраняем место за отвалившимся
            if (p.seat >= 0) {
                // The player stays in peers with a timestamp, and checkAway removes them later.
                // The log shows 120000 / 60000 = 2 minutes.
                p.awaySince = System.currentTimeMillis()
                listener.onEvent("[$title] ${p.name} пропал со связи, место держится ${AWAY_HOLD_MS / 60000} минуты")
            } else {
                peers.remove(p)
                listener.onEvent("[$title] зритель ${p.name} вышел")
            }
        } else {
            // в лобби: освобождаем место, перенумеровываем
            peers.remove(p)
            listener.onEvent("[$title] ${p.name} вышел")
            assignSeatsLocked()
            broadcastLobbyLocked()
        }
    }

    /** Убирает не вернувшихся вовремя игроков и завершает партию. */
    fun checkAway(): Unit = synchronized(lock) {
        val now = System.currentTimeMillis()
        val seated = seatedLocked()
        // Все игроки за столом вышли — завершаем раньше обычного таймаута.
        if (game != null && seated.isNotEmpty() &&
            seated.all { it.awaySince != 0L && now - it.awaySince >= ALL_AWAY_END_MS }
        ) {
            // For example, two seated players who are both away for 60 s end the game at that
            // point instead of after 120 s. Spectators are not part of seated and do not count.
            peers.removeAll(seated.toSet())
            endGameLocked()
            listener.onEvent("[$title] все игроки не на связи дольше минуты. Партия завершена")
            broadcastLobbyLocked()
            return
        }
        // A single seated peer away for 120 s ends the game for everyone. Removing the peers
        // before endGameLocked lets its reseating close the gaps.
        val expired = peers.filter { it.awaySince != 0L && now - it.awaySince >= AWAY_HOLD_MS }
        if (expired.isEmpty()) return
        peers.removeAll(expired.toSet())
        endGameLocked()
        listener.onEvent("[$title] не вернулись: ${expired.joinToString { it.name }}. Партия завершена")
        broadcastLobbyLocked()
    }

    /**
     * Returns an error text, or null on success. Avatar, chat and read are handled for spectators
     * and in the lobby as well.
     */
    fun action(p: Peer, m: JSONObject): String? = synchronized(lock) {
        when (m.optString("t")) {
            "avatar" -> {
                p.avatar = cleanAvatar(m.optString("av"))
                if (game == null) broadcastLobbyLocked()
                return null
            }
            "chat" -> {
                val text = cleanChatText(m.optString("text"))
                if (text.isNotEmpty()) {
                    val message = chat.add(ChatMessage("table", p.name, text, System.currentTimeMillis(), p.avatar, delivered = peers.size > 1))
                    peers.forEach { it.send(message.toJson()) }
                }
                return null
            }
            "read" -> {
                val mid = m.optLong("seq")
                // A missing seq makes optLong return 0, so the message is ignored.
                if (mid > 0) peers.forEach { it.send(chatReadJson("table", mid, p.name)) }
                return null
            }
            else -> {}
        }
        if (m.optString("t") == "ready") {
            if (game != null) return "Партия уже идёт"
            if (p.seat < 0) return "Вы зритель: место в следующей партии"
            p.ready = m.optBoolean("on", true)
            // The bot flag copies the ready value, so un-readying with the flag also withdraws the
            // bot request.
            if (m.optBoolean("bot")) botWanted = p.ready
            tryStartLocked(false)
            // If the game started, tryStartLocked already sent the state, so the lobby is sent
            // only when it did not.
            if (game == null) broadcastLobbyLocked()
            return null
        }
        val g = game ?: return "Игра не начата"
        if (p.seat < 0) return "Вы зритель: место в следующей партии"
        val err = when (m.optString("t")) {
            "draw" -> g.draw(p.seat)
            "pass" -> g.pass(p.seat)
            "next" -> {
                // "next" after the match returns everyone to the lobby. Otherwise it starts the
                // next round, and any error from Game is returned.
                if (g.status == Status.GAME_OVER) {
                    // Матч завершён: возвращаемся в лобби — теми же игроками,
                    // но все должны нажать «Готов» заново.
                    endGameLocked()
                    broadcastLobbyLocked()
                    return null
                }
                g.nextRound()   // новый раунд тем же составом
            }
            "play" -> g.play(p.seat, m.getInt("id"), m.getString("side")[0])
            else -> "Неизвестное действие"
        }
        // Only accepted moves are broadcast; that broadcast also schedules the bot if it is now
        // the bot's turn.
        if (err == null) broadcastStateLocked()
        err
    }

    /** Запуск без ожидания готовности; при нехватке игроков добавляется бот. */
    fun forceStart(): Boolean = synchronized(lock) {
        // Returns true only when this call started a game.
        if (game == null) { tryStartLocked(force = true); game != null } else false
    }

    fun playerCount(): Int = synchronized(lock) { peers.count { it.seat >= 0 } }

    fun isPlaying(): Boolean = synchronized(lock) { game != null }

    fun info(): JSONObject = synchronized(lock) {
        val seated = seatedLocked()
        JSONObject().put("id", index).put("title", title)
            .put("players", seated.size).put("max", MAX_SEATS).put("playing", game != null)
            .put("names", JSONArray(seated.map { it.name }))   // кто сидит
    }

    fun close() = synchronized(lock) {
        peers.forEach { try { it.socket.close() } catch (_: Exception) {} }
        peers.clear()
        endGameLocked()
    }

    // --- внутреннее ---

    private fun seatedLocked() = peers.filter { it.seat >= 0 }.sortedBy { it.seat }

    private fun assignSeatsLocked() {
        if (game != null) return   // во время партии места не трогаем
        // The first four peers in list order get seats 0–3 and the rest get -1. If seat 1 leaves
        // the lobby, everyone after it moves down one, and the peer at index 4 moves from
        // spectator to seat 3.
        peers.forEachIndexed { i, p -> p.seat = if (i < MAX_SEATS) i else -1 }
    }

    private fun tryStartLocked(force: Boolean) {
        if (game != null) return
        val seated = seatedLocked()
        if (seated.isEmpty()) return
        // Example: one seated player with botWanted set gives a two-player game with the bot. With
        // force, the readiness check is skipped.
        val addBot = seated.size < MIN_PLAYERS && (force || botWanted)
        if (seated.size < MIN_PLAYERS && !addBot) return
        if (!force && !seated.all { it.ready }) return
        val names = seated.map { it.name }.toMutableList()
        val avatars = seated.map { it.avatar }.toMutableList()
        botSeats.clear()
        if (addBot) {
            // The bot goes after all humans. Human seats are contiguous from 0 and sorted, so they
            // match their indices in names.
            botSeats.add(names.size)
            names.add("Бот")
            avatars.add("🤖")
        }
        game = Game(names, avatars).apply { newGame() }
        listener.onEvent("[$title] партия начата: ${names.joinToString()}")
        broadcastStateLocked()
    }

    private fun endGameLocked() {
        game = null
        botSeats.clear()
        botWanted = false
        botTask?.cancel(false)
        botTask = null
        // Clearing ready means the next game needs everyone to confirm again. Reseating only works
        // here because game was set to null first.
        peers.forEach { it.ready = false }
        assignSeatsLocked()
    }

    private fun broadcastLobbyLocked() {
        val seated = seatedLocked()
        val names = JSONArray(seated.map { it.name })
        val ready = JSONArray(seated.map { it.ready })
        val avs = JSONArray(seated.map { it.avatar })
        for (p in peers) {
            val obj = JSONObject()
                .put("t", "lobby").put("names", names).put("ready", ready)
                .put("avs", avs).put("you", p.seat).put("max", MAX_SEATS)
            p.send(obj)
        }
        listener.onEvent("[$title] за столом: ${seated.size}/$MAX_SEATS, зрителей: ${peers.size - seated.size}")
    }

    private fun broadcastStateLocked() {
        val g = game ?: return
        // Each peer gets the state from its own seat's view.
        for (p in peers) p.send(g.toJson(p.seat))
        scheduleBotLocked()
    }

    private fun scheduleBotLocked() {
        val g = game ?: return
        if (botTask != null || botSeats.isEmpty()) return
        val delay = when {
            // Between rounds the bot waits 4 s and then starts the next round. On its turn it
            // waits 1.2 s. On a human's turn or at GAME_OVER nothing is scheduled.
            g.status == Status.ROUND_OVER -> ROUND_PAUSE_MS
            g.status == Status.PLAYING && g.turn in botSeats -> BOT_DELAY_MS
            else -> return
        }
        // The task locks the shared lock itself, so it runs in turn with the socket threads.
        botTask = scheduler.schedule({ synchronized(lock) { botMoveLocked() } }, delay, TimeUnit.MILLISECONDS)
    }

    private fun botMoveLocked() {
        // Cleared first so that the broadcast at the end can schedule the bot's next step, for
        // example playing after a draw.
        botTask = null
        val g = game ?: return
        if (g.status == Status.ROUND_OVER) {
            g.nextRound()
            broadcastStateLocked()
            return
        }
        val seat = g.turn
        if (g.status != Status.PLAYING || seat !in botSeats) return
        val moves = g.legalMoves(seat)
        when {
            moves.isNotEmpty() -> {
                // The bot plays greedily: the legal move whose bone has the most pips. The list is
                // already known to be non-empty here. The second part of the pair is the side
                // character passed to play.
                val best = moves.maxByOrNull { it.first.pips }!!
                g.play(seat, best.first.id, best.second)
            }
            // The bot draws while the boneyard has bones and passes otherwise. Errors from Game
            // are ignored, and the state is broadcast anyway.
            g.boneyard.isNotEmpty() -> g.draw(seat)
            else -> g.pass(seat)
        }
        broadcastStateLocked()
    }
}
