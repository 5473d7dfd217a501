package com.example.domino.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin
import kotlin.random.Random

// Тема стола.
enum class TableTheme(val title: String) {
    WOOD("Дерево"),
    TILES("Плитка"),
    GRASS("Трава"),
    SPACE("Космос"),
    CARPET("Ковёр"),
}

/*
 * Draws full-screen decorative table backgrounds with Compose Canvas, one for each TableTheme
 * value, plus a static domino-tile felt for when no theme is chosen. TableBackground picks a
 * drawing routine from the theme. The grass and space themes use lists of blades and stars built
 * from fixed-seed Random, so the layout is the same every time. Those positions and sizes are
 * stored as fractions of the canvas and scaled at draw time, so any canvas size works.
 * ScreenBackdrop places the chosen background under a padded, rounded, nearly opaque Surface that
 * holds the content. Only the space theme animates: an infinite transition drives the alpha of
 * each star.
 */
/**
 * Seed 7 gives the same 320 blades on every run. x and y are fractions of the canvas in [0,1), len
 * is a fraction of the height in [0.04,0.10), and lean is a fraction of the width in [-0.02,0.02).
 */
private fun makeBlades(): List<Blade> {
    val random = Random(7)
    val shades = listOf(0xFF2E7D32L, 0xFF388E3CL, 0xFF43A047L, 0xFF1B5E20L, 0xFF66BB6AL)
    return List(320) {
        Blade(
            x = random.nextFloat(),
            y = random.nextFloat(),
            len = 0.04f + random.nextFloat() * 0.06f,
            lean = (random.nextFloat() - 0.5f) * 0.04f,
            color = Color(shades[random.nextInt(shades.size)])
        )
    }
}

/**
 * Seed 42 fixes the star field. radius falls in [0.6,2.4) and is read as dp at draw time. phase in
 * [0,1) offsets each star within the shared twinkle cycle.
 */
private fun makeStars(): List<Star> {
    val random = Random(42)
    return List(120) {
        Star(
            x = random.nextFloat(),
            y = random.nextFloat(),
            radius = 0.6f + random.nextFloat() * 1.8f,
            phase = random.nextFloat()
        )
    }
}

@Composable
fun TableBackground(theme: TableTheme, modifier: Modifier = Modifier) {
    // remember keeps both lists across recompositions, so blades and stars never move. Both lists
    // are built on first composition whatever the theme.
    val blades = remember { makeBlades() }
    val stars = remember { makeStars() }
    when (theme) {
        TableTheme.WOOD -> Canvas(modifier) { drawWood() }
        TableTheme.TILES -> Canvas(modifier) { drawTiles() }
        TableTheme.GRASS -> Canvas(modifier) { drawGrass(blades) }
        TableTheme.SPACE -> SpaceBackground(stars, modifier)
        TableTheme.CARPET -> Canvas(modifier) { drawCarpet() }
    }
}

private fun DrawScope.drawCarpet() {
    drawRect(color = Color(0xFF8E1B1B))
    val cell = 96.dp.toPx()
    // Truncating and adding one draws a partial cell at the right and bottom edges. For example, a
    // width of 1000px with a cell of 288px gives 3+1=4 columns, covering 1152px.
    val cols = (size.width / cell).toInt() + 1
    val rows = (size.height / cell).toInt() + 1
    for (row in 0 until rows) {
        for (col in 0 until cols) {
            val x = col * cell
            val y = row * cell
            val cx = x + cell / 2
            val cy = y + cell / 2
            // Inset outline per cell.
            drawRect(
                color = Color(0x55FFF3D6),
                topLeft = Offset(x + 4f, y + 4f),
                size = Size(cell - 8f, cell - 8f),
                style = Stroke(width = 1.5f)
            )
            val green = Color(0xFF1F5B3A)
            val gold = Color(0xFFD9A441)
            // The diamonds are drawn largest first, so each smaller one paints over the last,
            // leaving green, gold and green rings around a cream dot.
            drawPath(diamond(cx, cy, cell * 0.42f), green)
            drawPath(diamond(cx, cy, cell * 0.32f), gold)
            drawPath(diamond(cx, cy, cell * 0.22f), green)
            drawCircle(Color(0xFFF3E6C8), radius = cell * 0.07f, center = Offset(cx, cy))
        }
    }
    // Border frame.
    val line = Color(0xFF1B2A4A)
    // A stroke is centred on the rect edge, so only half of the 8dp frame width falls inside the
    // canvas.
    drawRect(color = line, style = Stroke(width = 8.dp.toPx()))
}

/**
 * Builds a square turned 45 degrees, with each vertex r from the centre along an axis. A new Path
 * is made on every call.
 */
private fun diamond(cx: Float, cy: Float, r: Float): Path = Path().apply {
    moveTo(cx, cy - r)
    lineTo(cx + r, cy)
    lineTo(cx, cy + r)
    lineTo(cx - r, cy)
    close()
}

@Composable
fun ScreenBackdrop(theme: TableTheme?, content: @Composable () -> Unit) {
    // A null theme shows the static domino felt; otherwise the theme's table
    // background is drawn behind the content surface.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // matchParentSize sizes the background to the Box after the Surface is measured, so the
        // background never changes the Box size.
        if (theme == null) DominoFelt(Modifier.matchParentSize())
        else TableBackground(theme, Modifier.matchParentSize())
        Surface(
            modifier = Modifier.fillMaxSize().padding(12.dp),
            shape = RoundedCornerShape(16.dp),
            color = Color.White.copy(alpha = 0.94f)
        ) {
            content()
        }
    }
}

/** Static domino-tile pattern used when no table theme is chosen. */
@Composable
fun DominoFelt(modifier: Modifier = Modifier) {
    Canvas(modifier) { drawDominoFelt() }
}

private fun DrawScope.drawDominoFelt() {
    // Brick-laid rows of rounded tiles, each split by a centre line.
    drawRect(
        brush = Brush.verticalGradient(listOf(Color(0xFF23704D), Color(0xFF15452F)))
    )
    val tileW = 68.dp.toPx()
    val tileH = 34.dp.toPx()
    val gap = 4.dp.toPx()
    // Two extra rows and columns, with col starting at -1, keep the half-tile shift from leaving
    // bare edges. For example, a width of 680px with tileW 204px gives cols 5, so x runs from -204
    // to 816, plus 102 on odd rows.
    val rows = (size.height / tileH).toInt() + 2
    val cols = (size.width / tileW).toInt() + 2
    for (row in 0 until rows) {
        // Shifting odd rows by half a tile gives the brick-laid pattern.
        val offset = if (row % 2 == 0) 0f else tileW / 2
        for (col in -1 until cols) {
            val x = col * tileW + offset
            val y = row * tileH
            // Tile body.
            drawRoundRect(
                color = Color(0x1FFFF8E7),
                topLeft = Offset(x + gap, y + gap),
                size = Size(tileW - gap * 2, tileH - gap * 2),
                cornerRadius = CornerRadius(6.dp.toPx())
            )
            // Divider between the two halves.
            drawLine(
                color = Color(0x33000000),
                start = Offset(x + tileW / 2, y + gap * 2),
                end = Offset(x + tileW / 2, y + tileH - gap * 2),
                strokeWidth = 1.5f
            )
        }
    }
}

private fun DrawScope.drawWood() {
    drawRect(color = Color(0xFF8B5A2B))
    val grain = 14.dp.toPx()
    var y = 0f
    var i = 0
    // Grain lines are 14dp apart. Each line's right end moves up or down by sin(i*1.7)*3 px, so
    // lines slant a little differently. Every third line uses the darker tint.
    while (y < size.height) {
        val tint = if (i % 3 == 0) Color(0x33000000) else Color(0x1A000000)
        drawLine(
            color = tint,
            start = Offset(0f, y),
            end = Offset(size.width, y + sin(i * 1.7f) * 3f),
            strokeWidth = 2f
        )
        y += grain
        i++
    }
    // Faint highlight streaks.
    repeat(9) { k ->
        val cy = size.height * (k + 0.5f) / 9f
        drawLine(
            color = Color(0x22FFFFFF),
            start = Offset(0f, cy),
            end = Offset(size.width, cy + 6f),
            strokeWidth = 1.5f
        )
    }
    // Dark border.
    val frame = Color(0x66000000)
    drawRect(color = frame, style = Stroke(width = 10.dp.toPx()))
}

private fun DrawScope.drawTiles() {
    drawRect(color = Color(0xFFEDE6D6))
    val cell = 56.dp.toPx()
    var col = 0
    var x = 0f
    while (x < size.width) {
        var row = 0
        var y = 0f
        while (y < size.height) {
            // Cells where row+col is even get a faint dark overlay, which makes a checkerboard.
            // The row and col counters advance in step with y and x.
            if ((row + col) % 2 == 0) {
                drawRect(
                    color = Color(0x14000000),
                    topLeft = Offset(x, y),
                    size = Size(cell, cell)
                )
            }
            y += cell; row++
        }
        x += cell; col++
    }
    val grout = Color(0x88A89C84)
    var gx = 0f
    // Using <= draws a grout line on the far edge when the size is an exact multiple of cell.
    while (gx <= size.width) {
        drawLine(grout, Offset(gx, 0f), Offset(gx, size.height), strokeWidth = 1.5f); gx += cell
    }
    var gy = 0f
    while (gy <= size.height) {
        drawLine(grout, Offset(0f, gy), Offset(size.width, gy), strokeWidth = 1.5f); gy += cell
    }
}

private fun DrawScope.drawGrass(blades: List<Blade>) {
    drawRect(color = Color(0xFF2E7D32))
    for (b in blades) {
        // The base comes from the stored fractions. The tip rises by len, which is negative y, and
        // moves sideways by lean times the width.
        val x = b.x * size.width
        val y = b.y * size.height
        val len = b.len * size.height
        drawLine(
            color = b.color,
            start = Offset(x, y),
            end = Offset(x + b.lean * size.width, y - len),
            strokeWidth = 3f,
            cap = StrokeCap.Round
        )
    }
}

@Composable
private fun SpaceBackground(stars: List<Star>, modifier: Modifier) {
    // twinkle runs linearly from 0 to 1 over 4 seconds and then restarts. sin(2π(1+phase)) equals
    // sin(2π·phase), so the restart causes no visible jump.
    val twinkle by rememberInfiniteTransition(label = "space").animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(4000, easing = LinearEasing), RepeatMode.Restart),
        label = "twinkle"
    )
    Canvas(modifier) {
        drawRect(
            brush = Brush.verticalGradient(
                listOf(Color(0xFF0B0F2A), Color(0xFF1B1446), Color(0xFF05060F))
            )
        )
        for (s in stars) {
            // Alpha stays within 0.25 to 1, and abs gives two peaks per cycle. For example, phase
            // 0.25 at twinkle 0 gives sin(π/2)=1, so alpha is 1.0.
            val alpha = 0.25f + 0.75f * abs(sin((twinkle + s.phase) * 2f * PI.toFloat()))
            drawCircle(
                color = Color.White.copy(alpha = alpha),
                radius = s.radius.dp.toPx(),
                center = Offset(s.x * size.width, s.y * size.height)
            )
        }
    }
}

// Одна травинка: точка у корня, высота, наклон и цвет.
private class Blade(
    val x: Float,       // позиция у корня
    val y: Float,
    val len: Float,     // высота травинки
    val lean: Float,    // постоянный наклон
    val color: Color,   // один цвет на всю былинку
)

// Одна звезда: позиция, радиус и фаза мерцания.
private class Star(val x: Float, val y: Float, val radius: Float, val phase: Float)
