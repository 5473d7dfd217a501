/*
 * Runs a domino game over several rounds for the named players, holding the hands, boneyard, table
 * chain and running scores. startRound deals a shuffled 28-tile set and picks the opener. play,
 * draw and pass each check status and turn, then change state and return an error text or null. A
 * round ends when a hand empties or every player passes in a row; finishRound scores it, and
 * nextRound starts the next one.
 */
package com.example.domino.game

/**
 * A round that lifts any score to this value or above ends the whole game.
 */
const val TARGET_SCORE = 100

/** Полная модель одной партии. */
class Game(val names: List<String>, val avatars: List<String> = emptyList()) {
    val size = names.size
    val hands = List(size) { mutableListOf<Tile>() }
    val boneyard = mutableListOf<Tile>()
    val board = mutableListOf<Placed>()          // цепь на столе
    val scores = IntArray(size)
    var round = 0
        private set
    var turn = 0
        private set
    var passes = 0                               // сколько подряд спасовали — детект рыбы
        private set
    var status = Status.PLAYING
        private set
    var opening = -1                             // id кости, с которой открывали раунд
        private set
    var winner = -1
        private set
    var message = ""
        private set

    /** Начать заново: счёт сброшен. */
    fun newGame() {
        scores.fill(0)
        round = 0
        startRound()
    }

    /** Следующий раунд или новая партия — в зависимости от статуса. */
    fun nextRound(): String? = when (status) {
        Status.ROUND_OVER -> { startRound(); null }
        Status.GAME_OVER -> { newGame(); null }
        Status.PLAYING -> "Раунд ещё идёт"
    }

    private fun startRound() {
        round++
        hands.forEach { it.clear() }
        board.clear()
        boneyard.clear()
        passes = 0
        winner = -1
        message = ""
        val deck = mutableListOf<Tile>()
        var id = 0
        // Builds every pair with a ≤ b, giving 28 tiles with ids 0 to 27.
        for (a in 0..6) for (b in a..6) deck.add(Tile(id++, a, b))
        deck.shuffle()
        // У пары по 7 костей, у остальных по 5 — остаётся базар
        val per = if (size == 2) 7 else 5
        // Deals from the end of the deck: two players leave 14 tiles in the boneyard, three leave
        // 13.
        for (h in hands) repeat(per) { h.add(deck.removeAt(deck.lastIndex)) }
        boneyard.addAll(deck)

        // Открывает тот, у кого самый крупный дубль; нет дубля — самая тяжёлая кость
        val all = hands.flatMapIndexed { p, hand -> hand.map { p to it } }
        // Any double outranks any non-double, then the higher pip sum wins, so 1-1 beats 6-5.
        val best = all.maxWithOrNull(compareBy({ it.second.isDouble }, { it.second.pips }))
        turn = best?.first ?: 0
        opening = best?.second?.id ?: -1
        status = Status.PLAYING
    }

    /** Допустимые ходы: кость и в какой конец ('L'/'R') её можно сыграть. */
    fun legalMoves(p: Int): List<Pair<Tile, Char>> {
        if (status != Status.PLAYING || p != turn) return emptyList()
        val moves = mutableListOf<Pair<Tile, Char>>()
        if (board.isEmpty()) {
            // On an empty board only the holder of the opening tile can move, and only with that
            // tile.
            hands[p].filter { it.id == opening }.forEach { moves.add(it to 'R') }
            return moves
        }
        val left = board.first().left
        val right = board.last().right
        for (t in hands[p]) {
            if (t.a == left || t.b == left) moves.add(t to 'L')
            if (t.a == right || t.b == right) moves.add(t to 'R')
        }
        return moves
    }

    /** Выложить свою кость. Возвращает текст ошибки или null. */
    fun play(p: Int, tileId: Int, side: Char): String? {
        if (status != Status.PLAYING) return "Раунд уже завершён"
        if (p != turn) return "Сейчас ходит другой игрок"
        val tile = hands[p].firstOrNull { it.id == tileId } ?: return "Кости нет в руке"
        // The side must match a listed move, so 'L' is never accepted on an empty board.
        val legal = legalMoves(p).any { it.first.id == tileId && it.second == side }
        if (!legal) return "Так сыграть нельзя"

        val placed = if (board.isEmpty()) {
            Placed(tile, tile.a, tile.b)
        } else if (side == 'L') {
            val e = board.first().left
            // Turns the tile so its matching value faces inward: with a left end of 3, a 3-5 is
            // placed as left 5, right 3.
            if (tile.b == e) Placed(tile, tile.a, tile.b) else Placed(tile, tile.b, tile.a)
        } else {
            val e = board.last().right
            if (tile.a == e) Placed(tile, tile.a, tile.b) else Placed(tile, tile.b, tile.a)
        }
        if (side == 'L') board.add(0, placed) else board.add(placed)
        hands[p].removeAll { it.id == tileId }
        // Any placed tile restarts the pass count, so a block needs size passes with no play
        // between them.
        passes = 0

        if (hands[p].isEmpty()) finishRound(p, "${names[p]} выложил все кости")
        else turn = (turn + 1) % size
        return null
    }

    /** Взять кость из базара. */
    fun draw(p: Int): String? {
        if (status != Status.PLAYING) return "Раунд уже завершён"
        if (p != turn) return "Сейчас ходит другой игрок"
        // The player keeps the turn after drawing and may draw again until a tile fits or the
        // boneyard is empty.
        if (legalMoves(p).isNotEmpty()) return "У вас есть ход"
        if (boneyard.isEmpty()) return "Базар пуст"
        hands[p].add(boneyard.removeAt(boneyard.lastIndex))
        return null
    }

    /** Спасовать. Если спасовали все игроки подряд — рыба. */
    fun pass(p: Int): String? {
        if (status != Status.PLAYING) return "Раунд уже завершён"
        if (p != turn) return "Сейчас ходит другой игрок"
        if (legalMoves(p).isNotEmpty()) return "У вас есть ход"
        if (boneyard.isNotEmpty()) return "Сначала возьмите кость из базара"
        // Passing is allowed only once the boneyard is empty, so a block means nobody can draw or
        // play.
        passes++
        if (passes >= size) blocked() else turn = (turn + 1) % size
        return null
    }

    private fun blocked() {
        val sums = hands.map { it.sumOf { t -> t.pips } }
        // Lowest hand total wins a block; hand totals of 12, 12 and 20 tie at the minimum, giving
        // winner -1 and no points.
        val min = sums.min()
        val leaders = sums.indices.filter { sums[it] == min }
        val w = if (leaders.size == 1) leaders[0] else -1
        finishRound(w, if (w >= 0) "Рыба! Меньше всех очков у ${names[w]}" else "Рыба! Ничья")
    }

    private fun finishRound(w: Int, msg: String) {
        winner = w
        if (w >= 0) {
            // Очки идут тому, кто выиграл раунд
            val losers = hands.indices.filter { it != w }
            // Opponents holding 7 and 11 pips add 18 to the winner; the winner's own remaining
            // pips are not subtracted.
            scores[w] += losers.sumOf { hands[it].sumOf { t -> t.pips } }
        }
        status = if (scores.any { it >= TARGET_SCORE }) Status.GAME_OVER else Status.ROUND_OVER
        message = if (status == Status.GAME_OVER) {
            // Names the highest score, taking the first player when scores are equal.
            val top = scores.indices.maxBy { scores[it] }
            "$msg. Игра окончена, победил ${names[top]}!"
        } else msg
    }
}
