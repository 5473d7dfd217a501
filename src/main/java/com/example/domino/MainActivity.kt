package com.example.domino

// Сколько сообщений помним в каждом чате.
private const val CHAT_KEEP = 100
