package com.example.domino.ui

// Одна кость на поле: a/b — очки, x — колонка, y — верх в клетках (ряд занимает
// две клетки), w/h — ширина и высота в клетках, crosswise — кость лежит поперёк.
data class BoardSlot(
    val a: Int, val b: Int, val x: Int, val y: Float, val w: Int, val h: Float, val crosswise: Boolean,
)
