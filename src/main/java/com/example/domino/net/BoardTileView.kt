package com.example.domino.net

/** Костяшка, выложенная на цепь. */
data class BoardTileView(val id: Int, val a: Int, val b: Int, val l: Int, val r: Int)
