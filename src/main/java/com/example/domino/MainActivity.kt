package com.example.domino

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import com.example.domino.audio.LoFiMusic
import com.example.domino.net.ChatMessage
import com.example.domino.net.ClientSession
import com.example.domino.net.DEFAULT_AVATAR
import com.example.domino.net.GameView
import com.example.domino.net.HallClient
import com.example.domino.net.NetListener
import com.example.domino.net.ServerApi
import com.example.domino.net.cleanAvatar
import com.example.domino.notify.AppNotifier
import com.example.domino.ui.GameScreen
import com.example.domino.ui.LobbyScreen
import com.example.domino.ui.MenuScreen
import com.example.domino.ui.RoomsScreen
import com.example.domino.ui.ScreenBackdrop
import com.example.domino.ui.TableTheme
import com.example.domino.update.AppUpdate
import com.example.domino.update.UpdateInfo
import com.example.domino.update.UpdateNotifier
import java.util.UUID
import kotlin.concurrent.thread
import org.json.JSONObject

// Сколько сообщений помним в каждом чате.
private const val CHAT_KEEP = 100

class MainActivity : ComponentActivity() {

    private var client: ClientSession? = null
    var hall: HallClient? = null
    val state = AppState()

    /** Колбэки сетевых событий → состояние UI (в главный поток). */
    private val listener = object : NetListener {
        override fun onLobby(names: List<String>, ready: List<Boolean>, avatars: List<String>, you: Int) {
            ui {
                state.names = names
                state.ready = ready
                state.avatars = avatars
                state.you = you
                state.view = null
                state.screen = Screen.LOBBY
            }
        }

        override fun onView(view: GameView) {
            ui {
                state.view = view
                state.screen = Screen.GAME
            }
        }

        override fun onError(msg: String) { ui { state.error = msg } }

        override fun onDisconnected(msg: String) {
            ui {
                client = null
                state.view = null
                state.error = msg
                state.screen = Screen.MENU
            }
        }

        override fun onChat(msg: ChatMessage) {
            ui {
                if (msg.scope == "table") {
                    state.tableChat = (state.tableChat + msg).takeLast(CHAT_KEEP)
                    if (!state.chatOpen || state.chatTab != "table") state.tableUnread++
                } else {
                    state.hallChat = (state.hallChat + msg).takeLast(CHAT_KEEP)
                    if (!state.chatOpen || state.chatTab != "hall") state.hallUnread++
                }
                markRead(msg.scope)
            }
        }

        override fun onChatHistory(scope: String, list: List<ChatMessage>) {
            ui {
                if (scope == "table") state.tableChat = list else state.hallChat = list
                markRead(scope)
            }
        }

        override fun onChatRead(scope: String, seq: Long, by: String) {
            ui {
                if (by != state.myName) {           // свои отметки о прочтении пропускаем
                    if (scope == "table") state.tableReadSeq = maxOf(state.tableReadSeq, seq)
                    else state.hallReadSeq = maxOf(state.hallReadSeq, seq)
                }
            }
        }

        override fun onChatError(msg: String) { ui { state.error = "Общий чат: $msg" } }
    }

    /** На Android 13+ без разрешения уведомления не показываются — запросим (по желанию). */
    private val notificationPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

    // Уникальный ID игрока, создаётся один раз и хранится в настройках.
    private val playerId: String by lazy {
        prefs().getString("playerId", null) ?: UUID.randomUUID().toString().also {
            prefs().edit().putString("playerId", it).apply()
        }
    }

    /** Выполнить действие в главном потоке (state трогается только там). */
    private fun ui(block: () -> Unit) = runOnUiThread(block)

    private fun prefs() = getSharedPreferences("domino", MODE_PRIVATE)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Пока приложение на экране — экран не гаснет.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Разрешение на уведомления (Android 13+).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            notificationPermission.launch(android.Manifest.permission.POST_NOTIFICATIONS)
        }
        // Фоновая проверка обновлений.
        UpdateNotifier.schedule(this)
        checkUpdate(manual = false) // автоматическая тихая проверка
        // Музыка: включена ли и какой стиль выбран.
        state.musicOn = LoFiMusic.isEnabled(this)
        state.musicStyle = LoFiMusic.styleName(this)
        // Имя запоминаем в телефоне — вводить при каждом запуске не нужно.
        state.myName = prefs().getString("name", null) ?: "Игрок"
        state.tableTheme = runCatching {
            TableTheme.valueOf(prefs().getString("table_theme", null) ?: "")
        }.getOrDefault(TableTheme.GRASS)
        state.hintsOn = prefs().getBoolean("hints", false)
        state.appTheme = prefs().getString("app_theme", null)?.let { n ->
            runCatching { TableTheme.valueOf(n) }.getOrNull()
        }
        state.avatar = cleanAvatar(prefs().getString("avatar", null) ?: DEFAULT_AVATAR)

        setContent {
            MaterialTheme { OnCreateContent(this).Content() }
        }
    }

    override fun onStart() {
        super.onStart()
        // Общий чат и онлайн: включаем только когда сервер задан.
        if (SERVER_HOST.isNotBlank()) startHall()
    }

    override fun onStop() {
        stopHall()
        super.onStop()
    }

    // Музыка играет только в активном приложении: пауза/продолжение с жизненным циклом.
    override fun onResume() {
        super.onResume()
        AppNotifier.clear(this)   // мы на экране — уведомление не нужно
        LoFiMusic.resume(this)
    }

    override fun onPause() {
        LoFiMusic.pause()
        super.onPause()
    }

    /** Переключить фоновую музыку (и запомнить выбор). */
    fun toggleMusic() {
        state.musicOn = !state.musicOn
        LoFiMusic.setEnabled(this, state.musicOn)
    }

    /** Переключить на следующий стиль фоновой музыки. */
    fun nextStyle() {
        state.musicStyle = LoFiMusic.nextStyle(this)
        state.musicOn = LoFiMusic.isEnabled(this)
    }

    fun changeName(n: String) {
        state.myName = n.take(16)
        prefs().edit().putString("name", state.myName).apply()
    }

    /** Переключить подсказки (и запомнить выбор). */
    fun toggleHints() {
        state.hintsOn = !state.hintsOn
        prefs().edit().putBoolean("hints", state.hintsOn).apply()
    }

    /** Сменить и запомнить тему игрового стола. */
    fun changeTheme(t: TableTheme) {
        state.tableTheme = t
        prefs().edit().putString("table_theme", t.name).apply()
    }

    /** Сменить и запомнить тему экранов меню и комнат; null — тема по умолчанию. */
    fun changeAppTheme(t: TableTheme?) {
        state.appTheme = t
        prefs().edit().putString("app_theme", t?.name ?: "").apply()
    }

    @Composable
    fun Screens() {
        when (state.screen) {
            Screen.MENU -> ScreenBackdrop(state.appTheme) {
                MenuScreen(state.myName,
                    onServer = ::openRooms,
                    update = state.update, updateStatus = state.updateStatus,
                    downloadPct = state.downloadPct,
                    onUpdate = { state.update?.let { downloadUpdate(it) } },
                    onCheckUpdate = { checkUpdate(manual = true) },
                    serverOnline = state.serverOnline, serverStatus = state.serverStatus,
                    onOpenApk = ::openApkLink,
                    onRefreshStatus = ::refreshStatus,
                    onOpenMenu = { state.menuOpen = true })
            }
            Screen.ROOMS -> ScreenBackdrop(state.appTheme) {
                RoomsScreen(state.rooms, state.roomsError,
                    onJoin = ::joinRoom, onRefresh = ::refreshRooms,
                    onBack = { state.screen = Screen.MENU })
            }
            Screen.LOBBY -> LobbyScreen(state.names, state.ready, state.avatars, state.you,
                onReady = { on -> act(JSONObject().put("t", "ready").put("on", on)) },
                onBot = { act(JSONObject().put("t", "ready").put("on", true).put("bot", true)) },
                onLeave = ::leaveTable)
            Screen.GAME -> state.view?.let { v ->
                GameScreen(v,
                    onPlay = { id, side ->
                        act(JSONObject().put("t", "play").put("id", id).put("side", side.toString()))
                    },
                    onDraw = { act(JSONObject().put("t", "draw")) },
                    onPass = { act(JSONObject().put("t", "pass")) },
                    onNext = { act(JSONObject().put("t", "next")) },
                    onLeave = ::leaveTable,
                    tableTheme = state.tableTheme,
                    hintsOn = state.hintsOn,
                    onOpenMenu = { state.menuOpen = true })
            }
        }
    }

    /** Обновить данные о сервере (для плашки в меню). */
    private fun refreshStatus() {
        if (SERVER_HOST.isBlank()) return
        thread {
            try {
                val st = ServerApi.status(SERVER_HOST, SERVER_PORT)
                ui { state.serverStatus = st; state.serverOnline = true }
            } catch (_: Exception) {
                ui { state.serverStatus = null; state.serverOnline = false }
            }
        }
    }

    /** Перейти на экран «Играть»: сразу список комнат, без повторного ввода имени. */
    private fun openRooms() {
        state.error = null
        state.roomsError = null
        state.screen = Screen.ROOMS
    }

    /** Обновить список комнат с сервера. */
    private fun refreshRooms() {
        if (SERVER_HOST.isBlank()) return   // сервер не настроен
        thread {
            try {
                val list = ServerApi.rooms(SERVER_HOST, SERVER_PORT)
                ui { state.rooms = list; state.roomsError = null }
            } catch (_: Exception) {
                ui { state.roomsError = "Сервер не отвечает, попробуйте позже" }
            }
        }
    }

    /** Открыть в браузере ссылку на скачивание APK с сервера. */
    private fun openApkLink() {
        val url = "http://${SERVER_HOST}:${SERVER_PORT}/Domino.apk"
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    /**
     * Проверить, нет ли новой версии.
     * [manual] = true — пользователь сам нажал «Проверить» (тогда пишем, что всё в порядке).
     * [manual] = false — тихая автоматическая проверка при запуске.
     */
    private fun checkUpdate(manual: Boolean) {
        if (SERVER_HOST.isBlank()) return
        if (manual) state.updateStatus = "Проверяем..."
        thread {
            try {
                val info = AppUpdate.check(SERVER_HOST, SERVER_PORT)
                ui {
                    state.update = info
                    // Новая версия → плашку покажет само меню. Если её нет и проверка была
                    // вручную — говорим, что стоит последняя версия.
                    state.updateStatus = if (info == null && manual)
                        "Установлена последняя версия (${AppUpdate.installedName})" else ""
                }
            } catch (_: Exception) {
                ui { if (manual) state.updateStatus = "Сервер недоступен, попробуйте позже" }
            }
        }
    }

    /** Скачать обновление и передать его установщику Android. */
    private fun downloadUpdate(info: UpdateInfo) {
        state.error = null
        state.downloadPct = 0
        thread {
            try {
                val file = AppUpdate.apkFile(this)
                AppUpdate.download(SERVER_HOST, SERVER_PORT, file) { pct ->
                    ui { state.downloadPct = pct }
                }
                val started = AppUpdate.install(this, file)
                ui {
                    state.downloadPct = -1
                    if (started) state.update = null   // установщик открыт — плашку убираем
                    else state.updateStatus = "Разрешите установку из этого приложения и нажмите «Обновить» ещё раз"
                }
            } catch (e: Exception) {
                ui {
                    state.downloadPct = -1
                    state.error = "Не удалось загрузить обновление: ${e.message}"
                }
            }
        }
    }

    /** Присоединиться к выбранному столу. */
    private fun joinRoom(room: Int) {
        state.error = null
        // Игра идёт через тот же сервер, что и общий чат.
        val name = state.myName.trim().ifBlank { "Игрок" }
        val av = state.avatar
        thread {
            client?.close()
            val c = ClientSession(
                SERVER_HOST, SERVER_PORT,
                name, playerId, room, av, listener,
            )
            client = c
            try {
                c.connect()   // в фоновом потоке
            } catch (e: Exception) {
                client = null
                ui { state.error = "Сервер не отвечает, попробуйте позже" }
            }
        }
    }

    private fun act(m: JSONObject) { thread { client?.send(m) } }

    private fun leaveTable() {
        val c = client
        client = null
        thread { c?.close() }     // закрываем соединение в фоне
        state.view = null
        state.names = emptyList()
        state.ready = emptyList()
        state.you = -1
        state.error = null
        state.tableChat = emptyList()      // локально очищаем чат стола
        state.tableUnread = 0
        state.tableReadSeq = 0L            // у другого стола свой счёт сообщений
        if (state.chatTab == "table") state.chatTab = "hall"
        state.screen = Screen.ROOMS        // возвращаемся к списку столов/комнат
    }

    // --- общий чат -------------------------------------------------

    /** Поднять соединение с сервером для общего чата (и онлайна). */
    fun startHall() {
        hall?.close()
        hall = HallClient(
            SERVER_HOST, SERVER_PORT,
            state.myName.trim().ifBlank { "Игрок" }, playerId, state.avatar, listener,
        ).also { it.start() }
    }

    private fun stopHall() {
        hall?.close()
        hall = null
    }

    /** Открыть шторку чата на подходящей вкладке (за столом — Стол, в фойе — Чат). */
    fun openChat() {
        val atTable = state.screen == Screen.LOBBY || state.screen == Screen.GAME
        state.chatOpen = true
        openChatTab(if (atTable) "table" else "hall")
    }

    /** Переключить вкладку (и очистить её непрочитанное) + отметить прочитанным на сервере. */
    fun openChatTab(tab: String) {
        state.chatTab = tab
        if (tab == "table") state.tableUnread = 0 else state.hallUnread = 0
        markRead(tab)
    }

    /** Сообщить серверу, что открытая вкладка прочитана до последнего сообщения. */
    private fun markRead(scope: String) {
        if (!state.chatOpen || state.chatTab != scope) return
        val list = if (scope == "table") state.tableChat else state.hallChat
        val seq = list.lastOrNull()?.seq ?: return
        if (seq <= 0) return
        val m = JSONObject().put("t", "read").put("scope", scope).put("seq", seq)
        if (scope == "table") act(m) else thread { hall?.send(m) }
    }

    /** Сменить и запомнить свой значок — сразу за столом и в фойе. */
    fun changeAvatar(raw: String) {
        val av = cleanAvatar(raw)
        state.avatar = av
        prefs().edit().putString("avatar", av).apply()
        client?.avatar = av
        hall?.avatar = av
        act(JSONObject().put("t", "avatar").put("av", av))
        thread { hall?.send(JSONObject().put("t", "avatar").put("av", av)) }
    }

    fun sendChat(scope: String, text: String) {
        val t = text.trim()
        if (t.isEmpty()) return
        val m = JSONObject().put("t", "chat").put("text", t)
        if (scope == "table") act(m) else thread { hall?.send(m) }
    }
}
