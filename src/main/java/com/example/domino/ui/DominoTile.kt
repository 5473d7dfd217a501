/*
 * Draws a domino face as two pip halves side by side on a white rounded card with a gray divider,
 * bordered to show selection state. A crosswise call wraps an ordinary horizontal call in a
 * rotated layer, so all drawing follows one path. pipCells maps each half's value to cells of a
 * 3x3 grid, and drawHalf turns those cells into circles inside that half.
 */
package com.example.domino.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * A horizontal domino tile (two-square halves) with classic black pips on white.
 * Set [crosswise] to rotate the whole tile upright into a vertical lane.
 */
@Composable
fun DominoTile(
    a: Int,
    b: Int,
    width: Dp,
    selected: Boolean = false,
    highlighted: Boolean = false,
    crosswise: Boolean = false,
    modifier: Modifier = Modifier,
) {
    if (crosswise) {
        // The outer box reserves a vertical width/2 by width space. requiredSize keeps the inner
        // box horizontal despite that constraint, and the centered 90° rotation turns it to fit
        // that space.
        Box(
            modifier = modifier.size(width / 2, width),
            contentAlignment = Alignment.Center,
        ) {
            Box(
                modifier = Modifier
                    .requiredSize(width, width / 2)
                    .graphicsLayer { rotationZ = 90f },
            ) {
                // Recursing without crosswise draws the plain tile; modifier applies only to the
                // outer box.
                DominoTile(a, b, width, selected, highlighted)
            }
        }
        // Without this return a second, unrotated tile would also be drawn.
        return
    }
    val height = width / 2
    // selected takes precedence over highlighted.
    val borderColor = when {
        selected -> MaterialTheme.colorScheme.primary
        highlighted -> MaterialTheme.colorScheme.tertiary
        else -> Color.Gray
    }
    val borderWidth = if (selected || highlighted) 3.dp else 1.dp
    Box(
        modifier = modifier
            .size(width, height)
            .clip(RoundedCornerShape(6.dp))
            .background(Color.White)
            .border(borderWidth, borderColor, RoundedCornerShape(6.dp)),
    ) {
        Canvas(modifier = Modifier.size(width, height)) {
            val w = size.width
            val h = size.height
            // Each half is w/2 wide and h = w/2 tall, so both halves are square.
            drawHalf(a, 0f, 0f, w / 2, h)
            drawHalf(b, w / 2, 0f, w / 2, h)
            drawLine(
                color = Color.Gray,
                start = Offset(w / 2, h * 0.1f),
                end = Offset(w / 2, h * 0.9f),
                strokeWidth = 2f,
            )
        }
    }
}

// 0..1 grid positions for a 3x3 pip layout
private val GRID = listOf(0.25f, 0.5f, 0.75f)

/**
 * Pairs are (column, row) indexes into GRID; any value outside 1..6, including 0, yields no pips
 * and leaves the half blank.
 */
private fun pipCells(v: Int): List<Pair<Int, Int>> = when (v) {
    1 -> listOf(1 to 1)
    2 -> listOf(0 to 0, 2 to 2)
    3 -> listOf(0 to 0, 1 to 1, 2 to 2)
    4 -> listOf(0 to 0, 0 to 2, 2 to 0, 2 to 2)
    5 -> listOf(0 to 0, 0 to 2, 1 to 1, 2 to 0, 2 to 2)
    6 -> listOf(0 to 0, 0 to 1, 0 to 2, 2 to 0, 2 to 1, 2 to 2)
    else -> emptyList()
}

private fun DrawScope.drawHalf(value: Int, x0: Float, y0: Float, w: Float, h: Float) {
    // For a 40×40 half, r = 3.6 and cell (2, 0) is centred at (x0 + 30, y0 + 10).
    val r = minOf(w, h) * 0.09f
    for ((c, row) in pipCells(value)) {
        drawCircle(
            color = Color.Black,
            radius = r,
            center = Offset(x0 + GRID[c] * w, y0 + GRID[row] * h),
        )
    }
}
