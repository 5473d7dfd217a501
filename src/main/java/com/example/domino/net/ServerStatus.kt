package com.example.domino.net

/** Сводка сервера онлайн-лобби и его версия. */
data class ServerStatus(
    val players: Int,
    val playing: Boolean,
    val versionCode: Int,
    val versionName: String,
)
