package com.example.domino.ui

import com.example.domino.net.BoardTileView
import org.junit.Assert.assertEquals
import org.junit.Test

class BoardLayoutTest {
    private fun chain(vararg ab: Pair<Int, Int>) = ab.mapIndexed { i, (a, b) -> BoardTileView(i, a, b, a, b) }

    @Test
    fun rowsRunLikeASnakeAndTurnCrosswise() {
        // Five plain tiles on 9 columns: four fill 8 cells, the fifth stands across the last one.
        val s = layoutBoard(chain(1 to 2, 2 to 3, 3 to 4, 4 to 5, 5 to 6, 6 to 1), 9)
        assertEquals(listOf(0, 2, 4, 6, 8), s.take(5).map { it.x })
        assertEquals(listOf(false, false, false, false, true), s.take(5).map { it.crosswise })
        // The next row runs right to left, its values turned to face the chain.
        assertEquals(BoardSlot(1, 6, 7, 2f, 2, 1f, crosswise = false), s[5])
        assertEquals(3f, boardHeightCells(s))
    }

    @Test
    fun doublesStandAcrossAndTheFirstRowMovesDown() {
        val s = layoutBoard(chain(1 to 2, 2 to 2, 2 to 3), 9)
        assertEquals(listOf(0, 2, 3), s.map { it.x })
        assertEquals(listOf(0.5f, 0f, 0.5f), s.map { it.y })    // the double sits half a cell higher
        assertEquals(BoardSlot(2, 2, 2, 0f, 1, 2f, crosswise = true), s[1])
    }
}
