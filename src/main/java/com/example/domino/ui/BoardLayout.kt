package com.example.domino.ui

import com.example.domino.net.BoardTileView

// Раскладка доминошной цепи по сетке змейкой: ряд идёт слева направо, следующий —
// справа налево. Дубли встают поперёк цепи. Когда ряд кончается, кость встаёт
// поперёк у края, и цепь поворачивает в следующий ряд.
fun layoutBoard(board: List<BoardTileView>, cols: Int): List<BoardSlot> {
    val out = ArrayList<BoardSlot>()
    var row = 0
    var dir = +1      // направление по текущему ряду: +1 слева направо, −1 справа налево
    var col = 0       // первая свободная клетка в ряду
    var uLeft = -1    // колонка прошлого поворота, -1 — его не было
    for (t in board) {
        val double = t.a == t.b
        val y = row * 2f
        val capacity = if (dir > 0) cols - col else col + 1
        val w = if (capacity >= 2) (if (double) 1 else 2) else 1
        if (capacity >= 2) {
            val x = if (dir > 0) col else col - w + 1
            if (double) {
                // Дубль поперёк: сразу у поворота — вровень с рядом, иначе на полклетки выше.
                val top = if (col == uLeft) y else y - 0.5f
                out.add(BoardSlot(t.a, t.b, x, top, 1, 2f, crosswise = true))
            } else {
                val (a, b) = if (dir > 0) Pair(t.l, t.r) else Pair(t.r, t.l)
                out.add(BoardSlot(a, b, x, y, 2, 1f, crosswise = false))
            }
            col += dir * w
        } else if (capacity == 1) {
            // В ряду осталась одна клетка: кость поперёк, цепь поворачивает.
            out.add(BoardSlot(t.l, t.r, col, y, 1, 2f, crosswise = true))
            row++
            dir = -dir
            uLeft = col
        } else {
            // Ряд уже кончился: кость поперёк в последней колонке, на клетку ниже, и поворот.
            val left = col - dir
            out.add(BoardSlot(t.l, t.r, left, y + 1f, 1, 2f, crosswise = true))
            row++
            dir = -dir
            col = left + dir
            uLeft = -1
        }
    }
    // Дубли первого ряда могут подняться выше нуля — сдвигаем всё вниз.
    val minY = out.minOfOrNull { it.y } ?: 0f
    if (minY < 0f) return out.map { it.copy(y = it.y - minY) }
    return out
}

// Сколько клеток по вертикали занимает уже разложенная цепь.
fun boardHeightCells(slots: List<BoardSlot>): Float =
    slots.maxOfOrNull { it.y + it.h } ?: 0f
