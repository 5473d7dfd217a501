package com.example.domino

/** Экран: меню → комнаты → лобби (комната) → игра. */
enum class Screen { MENU, ROOMS, LOBBY, GAME }
