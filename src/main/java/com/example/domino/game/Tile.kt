/*
 * Models one domino by its two ends, with a double check and a pip sum.
 */
package com.example.domino.game

/** Одна кость. id уникален в наборе из 28. */
data class Tile(val id: Int, val a: Int, val b: Int) {
    val isDouble get() = a == b
    val pips get() = a + b
}
