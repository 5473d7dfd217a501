package com.example.domino.net

/** Легальный ход игрока: id плашки + сторона. */
data class LegalMove(val id: Int, val side: Char)
