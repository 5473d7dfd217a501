package com.example.domino.ui

// Тема стола.
enum class TableTheme(val title: String) {
    WOOD("Дерево"),
    TILES("Плитка"),
    GRASS("Трава"),
    SPACE("Космос"),
    CARPET("Ковёр"),
}
