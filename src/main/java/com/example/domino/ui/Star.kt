package com.example.domino.ui

// Одна звезда: позиция, радиус и фаза мерцания.
private class Star(val x: Float, val y: Float, val radius: Float, val phase: Float)
