/*
 * Holds the whole client state in Compose snapshot state, so assigning any property redraws every
 * composable that read it. Screen, seating, the room list, chat, update progress and settings are
 * separate fields, and no order of writes between them is required. Seat-indexed lists such as
 * ready and avatars share positions. Each chat keeps a message list, an unread counter and a read
 * sequence side by side.
 */
package com.example.domino

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.example.domino.net.ChatMessage
import com.example.domino.net.DEFAULT_AVATAR
import com.example.domino.net.GameView
import com.example.domino.net.RoomInfo
import com.example.domino.net.ServerStatus
import com.example.domino.ui.TableTheme
import com.example.domino.update.UpdateInfo

/** Полное состояние клиента. Меняется → Compose сам перерисовывает экран composable. */
class AppState {
    var screen by mutableStateOf(Screen.MENU)
    var myName by mutableStateOf("Игрок")
    /**
     * Compose only notices when a new value is assigned, so these lists must be replaced with new
     * lists rather than changed in place.
     */
    var names by mutableStateOf<List<String>>(emptyList())
    var ready by mutableStateOf<List<Boolean>>(emptyList())  // готовность по местам
    /**
     * Starts at -1, which is not a valid index into the seat lists, so it must be checked before
     * indexing them.
     */
    var you by mutableStateOf(-1)
    var rooms by mutableStateOf<List<RoomInfo>>(emptyList())
    var roomsError by mutableStateOf<String?>(null)        // ошибка загрузки списка комнат
    var view by mutableStateOf<GameView?>(null)
    var error by mutableStateOf<String?>(null)

    // Автообновление
    var update by mutableStateOf<UpdateInfo?>(null)   // есть новая версия (null — нет/проверка ещё не шла)
    var updateStatus by mutableStateOf("")            // текст статуса: «Скачиваю…», ошибка
    /**
     * For example, a download halfway through shows 50, and the idle value -1 stays distinct from
     * 0, which is a started download with nothing received yet.
     */
    var downloadPct by mutableStateOf(-1)             // -1 — без процентов / не идёт; иначе 0..100
    /**
     * Stays null until a check stores true or false, which gives the screen three states to show.
     */
    var serverOnline by mutableStateOf<Boolean?>(null) // онлайн ли сервер
    var serverStatus by mutableStateOf<ServerStatus?>(null) // подробности о сервере
    var musicOn by mutableStateOf(true)               // фоновая музыка вкл/выкл (настройка)
    var musicStyle by mutableStateOf("")              // активный стиль музыки (для показа в настройках)
    var tableTheme by mutableStateOf(TableTheme.GRASS) // окрас стола/сукна
    var appTheme by mutableStateOf<TableTheme?>(null)   // цвет интерфейса
    var hintsOn by mutableStateOf(false)              // подсветка допустимых ходов (настройка)
    var menuOpen by mutableStateOf(false)             // шторка меню игры
    // Чат: за столом (лобби/игра) и общий в приёмной.
    var tableChat by mutableStateOf<List<ChatMessage>>(emptyList())
    var hallChat by mutableStateOf<List<ChatMessage>>(emptyList())
    var tableUnread by mutableStateOf(0)              // непрочитанное за текущим столом
    var hallUnread by mutableStateOf(0)               // непрочитанное в приёмной
    var chatOpen by mutableStateOf(false)             // окно чата
    var chatTab by mutableStateOf("hall")             // открыта вкладка: "hall" | "table"
    var avatar by mutableStateOf(DEFAULT_AVATAR) // аватарка этого клиента (эмодзи)
    /**
     * Like ready, this list is indexed by seat and replaced as a whole.
     */
    var avatars by mutableStateOf<List<String>>(emptyList()) // аватарки по местам
    // Прочитано по id сообщений.
    var tableReadSeq by mutableStateOf(0L)
    var hallReadSeq by mutableStateOf(0L)
}
