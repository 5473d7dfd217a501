/*
 * Checks Game's rules with no network or UI: dealing, the opener, legal moves at both ends,
 * drawing and passing, blocked rounds, and the ends of a round and of a game. Most tests start
 * from opened(), which plays the opening tile, then overwrite the board, hands and boneyard with
 * set, so each rule runs on hand-picked tiles. Those tiles use ids from 90 up, outside the dealt
 * ids 0..27. play, draw, pass and nextRound return null on success and a message string on
 * refusal, and the assertions compare those strings.
 */
package com.example.domino.game

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class GameTest {
    /** A two-player game after the opener's move; hands and board are then set by each test. */
    private fun opened(): Game = Game(listOf("Аня", "Боря")).apply {
        newGame()
        assertNull(play(turn, opening, 'R'))
    }

    /**
     * Replaces the board with the single tile given and gives the player on turn mine, the other
     * player other and the boneyard yard. 1 - turn names the opponent only in a two-player game.
     */
    private fun Game.set(board: Placed, mine: List<Tile>, other: List<Tile>, yard: List<Tile> = emptyList()) {
        this.board.clear(); this.board.add(board)
        hands[turn].apply { clear(); addAll(mine) }
        hands[1 - turn].apply { clear(); addAll(other) }
        boneyard.apply { clear(); addAll(yard) }
    }

    @Test
    fun dealsAndOpener() {
        val two = Game(listOf("A", "B")).apply { newGame() }
        // Two players get 7 tiles each, leaving 14 of the 28; three players get 5 each, leaving
        // 13.
        assertEquals(listOf(7, 7), two.hands.map { it.size })
        assertEquals(14, two.boneyard.size)
        val three = Game(listOf("A", "B", "C")).apply { newGame() }
        assertEquals(listOf(5, 5, 5), three.hands.map { it.size })
        assertEquals(13, three.boneyard.size)
        // Together with those counts (15 + 13 = 28), the id set shows that every tile 0..27 is
        // dealt exactly once.
        assertEquals((0..27).toSet(), (three.hands.flatten() + three.boneyard).map { it.id }.toSet())
        // The highest double opens (the heaviest tile when nobody holds a double), from the right.
        val best = three.hands.flatten().maxWith(compareBy({ it.isDouble }, { it.pips }))
        assertEquals(best.id, three.opening)
        // The only legal move is the opening tile on R, and the next player has none.
        assertEquals(listOf(best to 'R'), three.legalMoves(three.turn))
        assertTrue(three.legalMoves((three.turn + 1) % 3).isEmpty())
    }

    @Test
    fun playChecksTurnTileAndSide() {
        val g = Game(listOf("A", "B")).apply { newGame() }
        val me = g.turn
        val other = 1 - me
        // The refusals follow the order of checks: turn first, then whether the tile is in the
        // hand, then whether the move is legal.
        assertEquals("Сейчас ходит другой игрок", g.play(other, g.hands[other][0].id, 'R'))
        assertEquals("Кости нет в руке", g.play(me, g.hands[other][0].id, 'R'))
        assertEquals("Так сыграть нельзя", g.play(me, g.opening, 'L'))
        assertEquals("Так сыграть нельзя", g.play(me, g.hands[me].first { it.id != g.opening }.id, 'R'))
        assertNull(g.play(me, g.opening, 'R'))
        assertEquals(1, g.board.size)
        assertEquals(other, g.turn)
    }

    @Test
    fun legalMovesAtBothEndsTurnTheTile() {
        val g = opened()
        val me = g.turn
        g.set(Placed(Tile(90, 3, 5), 3, 5),
            mine = listOf(Tile(91, 5, 6), Tile(92, 1, 3), Tile(93, 3, 5), Tile(94, 0, 0)),
            other = listOf(Tile(95, 5, 2), Tile(96, 4, 4)))
        // The board 3|5 has left end 3 and right end 5. 5-6 fits on the right, 1-3 fits on the
        // left, 3-5 fits on either side, and 0-0 fits nowhere; the list comes in hand order with L
        // before R.
        assertEquals(listOf(91 to 'R', 92 to 'L', 93 to 'L', 93 to 'R'), g.legalMoves(me).map { it.first.id to it.second })
        assertNull(g.play(me, 92, 'L'))
        // 1-3 is placed as 1|3, so the left end becomes 1. Likewise 5-2 goes on the right as 5|2,
        // making the right end 2.
        assertEquals(Placed(Tile(92, 1, 3), 1, 3), g.board.first())
        assertNull(g.play(1 - me, 95, 'R'))
        assertEquals(Placed(Tile(95, 5, 2), 5, 2), g.board.last())
        assertEquals(me, g.turn)
    }

    @Test
    fun drawAndPassRules() {
        val g = opened()
        val me = g.turn
        g.set(Placed(Tile(90, 6, 6), 6, 6), mine = listOf(Tile(91, 0, 1)), other = listOf(Tile(92, 6, 2)),
            yard = listOf(Tile(93, 1, 1)))
        // 0-1 cannot go on 6|6, so passing is refused while the boneyard still has a tile.
        assertEquals("Сначала возьмите кость из базара", g.pass(me))
        assertNull(g.draw(me))
        assertEquals(me, g.turn)                       // drawing keeps the turn
        assertEquals("Базар пуст", g.draw(me))
        assertNull(g.pass(me))
        assertEquals(1 - me, g.turn)
        // The other player holds 6-2, which fits on 6, so both drawing and passing are refused.
        assertEquals("У вас есть ход", g.draw(1 - me))
        assertEquals("У вас есть ход", g.pass(1 - me))
    }

    @Test
    fun blockGoesToTheLowestHandOrIsADraw() {
        val g = opened()
        val me = g.turn
        g.set(Placed(Tile(90, 6, 6), 6, 6), mine = listOf(Tile(91, 0, 1)), other = listOf(Tile(92, 2, 3)))
        // Two passes in a row block the round. The lower hand wins, 1 pip against 5, and scores
        // the other hand's 5 pips.
        assertNull(g.pass(me)); assertNull(g.pass(1 - me))
        assertEquals(Status.ROUND_OVER, g.status)
        assertEquals(me, g.winner)
        assertEquals(5, g.scores[me])
        assertTrue(g.message, g.message.startsWith("Рыба! Меньше всех очков у"))

        val tie = opened()
        // Both hands hold 4 pips (1+3 and 2+2), so nobody wins (winner -1) and no points are
        // scored.
        tie.set(Placed(Tile(90, 6, 6), 6, 6), mine = listOf(Tile(91, 1, 3)), other = listOf(Tile(92, 2, 2)))
        assertNull(tie.pass(tie.turn)); assertNull(tie.pass(tie.turn))
        assertEquals(-1, tie.winner)
        assertEquals(listOf(0, 0), tie.scores.toList())
        assertEquals("Рыба! Ничья", tie.message)
    }

    @Test
    fun roundEndsGameEndsAtTargetAndStartsAgain() {
        val g = opened()
        val me = g.turn
        // Before the round ends, nextRound refuses to start a new one.
        g.set(Placed(Tile(90, 6, 6), 6, 6), mine = listOf(Tile(91, 6, 1)), other = listOf(Tile(92, 4, 5)))
        assertEquals("Раунд ещё идёт", g.nextRound())
        assertNull(g.play(me, 91, 'R'))
        assertEquals(Status.ROUND_OVER, g.status)
        // Emptying the hand scores the opponent's pips: 4 + 5 = 9. The next round keeps the scores
        // and counts up to round 2.
        assertEquals(9, g.scores[me])
        assertEquals("${g.names[me]} выложил все кости", g.message)
        assertNull(g.nextRound())
        assertEquals(Status.PLAYING, g.status)
        assertEquals(2, g.round)
        assertEquals(9, g.scores[me])

        // A round that lifts a score to TARGET_SCORE ends the game; "next" then starts a new one.
        assertNull(g.play(g.turn, g.opening, 'R'))
        // w is the player on turn after the opening move of the new round, so set gives w the
        // winning tile.
        val w = g.turn
        g.scores[w] = TARGET_SCORE - 1
        // The opponent's last hand is 0-1, worth 1 pip, which lifts w from TARGET_SCORE - 1 to
        // exactly TARGET_SCORE.
        g.set(Placed(Tile(90, 6, 6), 6, 6), mine = listOf(Tile(91, 6, 1)), other = listOf(Tile(92, 0, 1)))
        assertNull(g.play(w, 91, 'R'))
        assertEquals(Status.GAME_OVER, g.status)
        assertTrue(g.message, g.message.endsWith("Игра окончена, победил ${g.names[w]}!"))
        // After GAME_OVER, nextRound starts a new game: scores go back to 0 and the round to 1.
        assertNull(g.nextRound())
        assertEquals(listOf(0, 0), g.scores.toList())
        assertEquals(1, g.round)
        assertEquals(Status.PLAYING, g.status)
    }
}
