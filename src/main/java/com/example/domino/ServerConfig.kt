package com.example.domino

/** Адрес игрового сервера. */
val SERVER_HOST = "domino-server.example"

/** Игровой порт сервера (TCP). */
val SERVER_PORT = 40505
