package com.example.domino.game

/** Кость, уже лежащая в цепи: left — значение со стороны левого конца, right — правого. */
data class Placed(val tile: Tile, val left: Int, val right: Int)
