package com.example.domino.ui

import androidx.compose.ui.graphics.Color

// Одна травинка: точка у корня, высота, наклон и цвет.
private class Blade(
    val x: Float,       // позиция у корня
    val y: Float,
    val len: Float,     // высота травинки
    val lean: Float,    // постоянный наклон
    val color: Color,   // один цвет на всю былинку
)
