package com.example.domino.net

/** Сводка комнаты для списка лобби. */
data class RoomInfo(
    val id: Int,
    val title: String,
    val players: Int,
    val max: Int,
    val playing: Boolean,
    val names: List<String>,
)
