package com.example.domino

/** Адрес игрового сервера (системное свойство domino.host — для запуска на этой машине). */
val SERVER_HOST: String get() = System.getProperty("domino.host") ?: "domino-server.example"

/** Игровой порт сервера (TCP); свойство domino.port. */
val SERVER_PORT: Int get() = System.getProperty("domino.port")?.toInt() ?: 40505
