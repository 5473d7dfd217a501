/*
 * Builds the game's main menu screen in Compose. It shows a server card, a player button,
 * decorative tiles, the title with the installed version, an update banner and the server and
 * update actions. Every value arrives as a parameter and every click leaves through a callback, so
 * the caller owns all status and decides what each action does. While the screen stays composed, a
 * launched effect keeps asking the caller to refresh server status. A blank SERVER_HOST hides
 * everything tied to the server.
 */
package com.example.domino.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.domino.SERVER_HOST
import com.example.domino.net.ServerStatus
import com.example.domino.update.AppUpdate
import com.example.domino.update.UpdateInfo
import kotlinx.coroutines.delay
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import com.example.domino.net.RoomInfo
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.ui.unit.sp
import com.example.domino.net.AVATARS
import com.example.domino.net.CHAT_MAX_LEN
import com.example.domino.net.DEFAULT_AVATAR
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import com.example.domino.net.ChatMessage
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.width
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import com.example.domino.net.GameView

private const val BOARD_COLS = 9
private val CHAT_WALLPAPER = Color(0xFFECE5DD)
private val BOARD_UNIT = 44.dp
// Длина кости в руке, dp.
private const val HAND_UNIT = 56

/** Стиль фоновой музыки: id — то, что отдаёт LoFiMusic.styleName, name — подпись в настройках. */
private class Track(val id: String, val name: String)

private val TRACKS = listOf("Lo-Fi", "Босса-нова", "Эмбиент", "Поп").map { Track(it, it) }

// ----- Меню -----

@Composable
fun MenuScreen(
    myName: String, onServer: () -> Unit,
    update: UpdateInfo?, updateStatus: String, downloadPct: Int, onUpdate: () -> Unit, onCheckUpdate: () -> Unit,
    serverOnline: Boolean?, serverStatus: ServerStatus?, onOpenApk: () -> Unit, onRefreshStatus: () -> Unit,
    onOpenMenu: () -> Unit,
) {
    // Опрос статуса сервера каждые 15 секунд, пока открыт экран меню.
    LaunchedEffect(Unit) {
        // The Unit key starts this loop once, when the screen enters composition, and Compose
        // cancels it when the screen leaves. The refresh runs immediately, before the first wait,
        // so status is requested as soon as the menu appears.
        while (true) { onRefreshStatus(); delay(15_000) }
    }
    // Padding comes after verticalScroll, so it sits inside the scrolled content and scrolls with
    // it rather than framing the viewport.
    Column(
        Modifier.fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Блок сервера — только при известном адресе сервера.
        if (SERVER_HOST.isNotBlank()) ServerCard(serverOnline, serverStatus, onOpenApk)
        Spacer(Modifier.height(12.dp))
        // The button shows the current name, and a click goes to the caller through onOpenMenu.
        OutlinedButton(onClick = onOpenMenu) { Text("Игрок: $myName · меню") }
        Spacer(Modifier.height(12.dp))
        // Три декоративные костяшки: 5|3, 3|3, 3|6.
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            DominoTile(5, 3, width = 56.dp)
            DominoTile(3, 3, width = 56.dp)
            DominoTile(3, 6, width = 56.dp)
        }
        Text("Домино", style = MaterialTheme.typography.displayMedium, fontWeight = FontWeight.Bold)
        Text("версия ${AppUpdate.installedName}", style = MaterialTheme.typography.bodySmall)
        Spacer(Modifier.height(12.dp))

        // Плашка доступного обновления.
        if (update != null) {
            Column(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Color(0xFFFFF3CD)).padding(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text("Вышла новая версия ${update.name}", fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(8.dp))
                // A negative downloadPct shows the install button, while any value from 0 upward
                // replaces it with progress text. For example, -1 shows the button and 42 shows
                // "Загрузка: 42%", so the button is not offered again mid-download.
                if (downloadPct >= 0) {
                    Text("Загрузка: $downloadPct%")
                } else {
                    Button(onClick = onUpdate, modifier = Modifier.fillMaxWidth()) { Text("Скачать и установить") }
                }
            }
            Spacer(Modifier.height(12.dp))
        }

        // Ссылки только при известном адресе сервера.
        if (SERVER_HOST.isNotBlank()) {
            Button(onClick = onServer, modifier = Modifier.fillMaxWidth()) { Text("ЗАПРОСИТЬ ИГРУ НА СЕРВЕР") }
            Spacer(Modifier.height(8.dp))
            TextButton(onClick = onCheckUpdate) { Text("ПРОВЕРИТЬ ОБНОВЛЕНИЕ") }
            // The status line sits inside the server-host block, so a non-blank updateStatus still
            // stays hidden when SERVER_HOST is blank.
            if (updateStatus.isNotBlank()) Text(updateStatus, style = MaterialTheme.typography.bodySmall)
        }

        Spacer(Modifier.height(24.dp))
    }
}

/*
 * Renders a two-column grid of theme cards; the caller owns the selection, passing it in as chosen
 * and receiving taps through onPick.
 */
// Lays out the themes in rows of two, each as a bordered, clickable card
// with a background preview and a title. A null theme stands for the default felt.

@Composable
private fun ThemePicker(options: List<TableTheme?>, chosen: TableTheme?, onPick: (TableTheme?) -> Unit) {
    // With an odd count the last row holds one card, and its weight(1f) makes it span the full
    // row: five options give rows of 2, 2 and 1. An empty list draws nothing.
    options.chunked(2).forEach { rowItems ->
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Selection uses equality with chosen, so when chosen is null the null (default felt)
            // card is the highlighted one.
            rowItems.forEach { t ->
                val selected = t == chosen
                // clip comes before clickable, so the press ripple stays inside the rounded
                // corners; the border is drawn with the same shape, so they line up.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .clip(RoundedCornerShape(10.dp))
                        .border(
                            width = if (selected) 3.dp else 1.dp,
                            color = if (selected) MaterialTheme.colorScheme.primary
                            else Color(0xFFBDBDBD),
                            shape = RoundedCornerShape(10.dp),
                        )
                        .clickable { onPick(t) },
                ) {
                    // The preview has a fixed 56dp height and a solid fill behind it, which shows
                    // wherever the drawn preview leaves gaps.
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .height(56.dp)
                            .background(Color(0xFFFFF8FF)),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        if (t != null) {
                            // matchParentSize sizes the preview to the Box without letting it
                            // affect how the Box is measured.
                            TableBackground(t, Modifier.matchParentSize())
                        } else {
                            DominoFelt(Modifier.matchParentSize())
                        }
                    }
                    // A null theme has no title, so it gets the fixed default label.
                    Text(
                        t?.title ?: "Домино",
                        modifier = Modifier.padding(6.dp),
                        fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                    )
                }
            }
        }
    }
}

/*
 * Renders a stateless settings dialog: every value it shows comes in as a parameter, and every
 * control reports a change through its callback, so the caller owns the state and must pass new
 * values back for the dialog to update. Avatars are laid out seven to a row, and the selected one
 * is found by comparing strings. The music style label is looked up by id in TRACKS. Two
 * ThemePicker grids handle the table theme and the app background theme.
 */
// Player profile and settings dialog: the name field, avatar grid, music and
// hint toggles and the table and app theme pickers.
@Composable
fun PlayerMenuDialog(
    myName: String, onNameChange: (String) -> Unit,
    musicOn: Boolean, onToggleMusic: () -> Unit,
    musicStyle: String, onNextStyle: () -> Unit,
    tableTheme: TableTheme, onTheme: (TableTheme) -> Unit,
    appTheme: TableTheme?, onAppTheme: (TableTheme?) -> Unit,
    hintsOn: Boolean, onToggleHints: () -> Unit,
    avatar: String, onAvatar: (String) -> Unit,
    onDismiss: () -> Unit
) {
    // Both the confirm button and a tap outside call onDismiss. Nothing is gathered on confirm,
    // because each control has already reported its change.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("Готово") } },
        title = { Text("⚙ Профиль и настройки") },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // The field is controlled: it always shows myName. If the caller ignores
                // onNameChange, typed characters do not appear.
                OutlinedTextField(
                    value = myName, onValueChange = onNameChange,
                    singleLine = true, label = { Text("Имя") },
                    modifier = Modifier.fillMaxWidth()
                )

                Text("Аватарка", fontWeight = FontWeight.Bold)
                // chunked(7) splits the list into rows of at most seven, for example 16 avatars
                // give rows of 7, 7 and 2. Each cell takes weight(1f) in its own row, so a shorter
                // last row splits the full width among fewer cells.
                AVATARS.chunked(7).forEach { row ->
                    Row(
                        Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // Selection is plain string equality with avatar, so a value that is not
                        // in AVATARS highlights no cell.
                        row.forEach { a ->
                            val sel = a == avatar
                            // The weight gives each cell a width and aspectRatio(1f) matches its
                            // height to it. Clipping comes before clickable, so the touch ripple
                            // stays inside the rounded corners.
                            Box(
                                Modifier.weight(1f).aspectRatio(1f).clip(RoundedCornerShape(10.dp))
                                    .border(
                                        if (sel) 3.dp else 1.dp,
                                        if (sel) MaterialTheme.colorScheme.primary else Color(0xFFBDBDBD),
                                        RoundedCornerShape(10.dp)
                                    )
                                    .clickable { onAvatar(a) },
                                contentAlignment = Alignment.Center
                            ) { Text(a, fontSize = 22.sp) }
                        }
                    }
                }

                OutlinedButton(onClick = onToggleMusic, modifier = Modifier.fillMaxWidth()) {
                    Text(if (musicOn) "🔊 Музыка: вкл" else "🔇 Музыка: выкл")
                }
                // Each tap asks the caller for the next style. The label finds that style's name
                // in TRACKS by id and shows a dash when no track matches.
                OutlinedButton(onClick = onNextStyle, modifier = Modifier.fillMaxWidth()) {
                    Text("🎵 Стиль: ${TRACKS.firstOrNull { it.id == musicStyle }?.name ?: "—"}")
                }
                OutlinedButton(onClick = onToggleHints, modifier = Modifier.fillMaxWidth()) {
                    Text(if (hintsOn) "💡 Подсказки: вкл" else "💡 Подсказки: выкл")
                }

                Text("Оформление стола", fontWeight = FontWeight.Bold)
                // The table always has a theme, so a null pick is ignored here.
                ThemePicker(TableTheme.entries, tableTheme) { if (it != null) onTheme(it) }

                Text("Фон главного экрана и входа", fontWeight = FontWeight.Bold)
                // The leading null adds a choice for no app theme, and that null reaches
                // onAppTheme unchanged.
                ThemePicker(listOf<TableTheme?>(null) + TableTheme.entries, appTheme, onAppTheme)
            }
        }
    )
}

/*
 * Draws the full-screen chat with table and hall tabs in Jetpack Compose. The composables hold no
 * game state of their own. They read the message lists passed in and forward actions to caller
 * callbacks. Only UI-local state lives here: the chat draft and the chat scroll position. The chat
 * relies on the caller to update the chosen tab through onTab and to append sent messages to the
 * lists it passes back.
 */
// ==================================== CHAT ====================================

@Composable
fun ChatDialog(
    inTable: Boolean,
    tab: String,
    onTab: (String) -> Unit,
    tableMessages: List<ChatMessage>,
    hallMessages: List<ChatMessage>,
    tableReadSeq: Long,
    hallReadSeq: Long,
    myName: String,
    onSend: (tab: String, text: String) -> Unit,
    onDismiss: () -> Unit
) {
    // Any tab value other than "table" shows the hall list and its read mark.
    val list = if (tab == "table") tableMessages else hallMessages
    val readUpTo = if (tab == "table") tableReadSeq else hallReadSeq
    var draft by remember { mutableStateOf("") }
    val listState = rememberLazyListState()

    // Keep scrolled to the newest message on open and on new arrivals.
    LaunchedEffect(list.size, tab) {
        // The guard is needed because lastIndex is -1 for an empty list. Keying on size and tab
        // makes the jump happen again after each arrival and after each tab switch.
        if (list.isNotEmpty()) listState.scrollToItem(list.lastIndex)
    }
    // The lambda is rebuilt only when tab or onSend changes. It still sees the latest draft,
    // because the delegated state is read at call time.
    val doSend = remember(tab, onSend) {
        {
            // Surrounding whitespace is dropped, and a draft that is whitespace only sends nothing
            // and stays in the field.
            val text = draft.trim()
            if (text.isNotEmpty()) {
                onSend(tab, text)
                draft = ""
            }
        }
    }

    // Full-screen conversation; the back gesture closes it.
    BackHandler(onBack = onDismiss)
    Surface(modifier = Modifier.fillMaxSize()) {
        // imePadding comes after statusBarsPadding, so the input row moves up with the keyboard
        // while the header stays below the status bar.
        Column(Modifier.fillMaxSize().statusBarsPadding().imePadding()) { // keep input above keyboard
            // Header: back + tab selector (table tab only while at a table)
            Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = onDismiss) { Text("◀ Назад") }
                // The table tab button exists only while at a table. The hall tab is always
                // offered.
                if (inTable) ChatTabButton("Стол", tab == "table") { onTab("table") }
                ChatTabButton("Общий", tab == "hall") { onTab("hall") }
            }
            Box(Modifier.fillMaxWidth().height(1.dp).background(Color(0xFFDDDDDD)))
            Box(Modifier.weight(1f).fillMaxWidth().background(CHAT_WALLPAPER)) {
                // The empty-state text sits in the same Box as the LazyColumn, which is still
                // composed with no items, so the text shows through.
                if (list.isEmpty()) {
                    Text(
                        if (tab == "table") "За столом пока тихо. Напишите первым." else "В общей комнате пока тихо.",
                        modifier = Modifier.align(Alignment.Center).padding(24.dp),
                        color = Color.Gray, textAlign = TextAlign.Center
                    )
                }
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    state = listState,
                    contentPadding = PaddingValues(horizontal = 8.dp, vertical = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    // Each message is drawn with the user's name and the read mark for the current
                    // tab, so the same item works for both lists.
                    items(list) { msg -> ChatMessageItem(msg, myName, readUpTo) }
                }
            }
            Row(
                Modifier.fillMaxWidth().background(Color.White).padding(horizontal = 8.dp, vertical = 6.dp),
                verticalAlignment = Alignment.Bottom,
                horizontalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // A paste longer than 200 characters is cut to its first 200 rather than refused.
                // Up to four lines are visible before the field scrolls.
                OutlinedTextField(
                    value = draft,
                    onValueChange = { draft = it.take(CHAT_MAX_LEN) }, // limit the draft to CHAT_MAX_LEN characters
                    modifier = Modifier.weight(1f),
                    enabled = true,
                    placeholder = { Text("Сообщение") },
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send), // keyboard action key sends
                    keyboardActions = KeyboardActions(onSend = { doSend() }),
                    singleLine = false,
                    maxLines = 4,
                    shape = RoundedCornerShape(20.dp)
                )
                // Round send button, enabled only for a non-blank draft.
                Button(
                    onClick = doSend,
                    modifier = Modifier.size(52.dp),
                    enabled = draft.isNotBlank(),
                    shape = CircleShape,
                    contentPadding = PaddingValues(0.dp)
                ) { Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "Отправить") }
            }
        }
    }
}

/** Одно сообщение чата: своё или чужое — по имени отправителя. */
@Composable
private fun ChatMessageItem(m: ChatMessage, myName: String, readSeq: Long) {
    ChatBubble(m, m.from == myName, readSeq)
}

/*
 * Renders a chat message as a bubble. ChatBubble puts the user's own messages on the right in green
 * and others' on the left in white with a sender header. It shows each message's time, and for own
 * messages a receipt mark chosen by comparing the message's seq with readSeq.
 */
@Composable
private fun ChatBubble(m: ChatMessage, mine: Boolean, readSeq: Long) {
    // The full-width Box lets contentAlignment push own bubbles to the right edge.
    Box(Modifier.fillMaxWidth(), contentAlignment = if (mine) Alignment.CenterEnd else Alignment.CenterStart) {
        // widthIn caps bubbles at 300dp so long text wraps. clip comes before background so the
        // fill follows the rounded corners.
        Column(
            Modifier.widthIn(max = 300.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(if (mine) Color(0xFFDCF8C6) else Color.White)
                .padding(horizontal = 10.dp, vertical = 6.dp)
        ) {
            if (!mine) {
                Text("${m.avatar} ${m.from}", color = Color(0xFF1E88E5), fontSize = 12.sp,
                    fontWeight = FontWeight.Bold)
            }
            Text(m.text, fontSize = 15.sp)
            Row(Modifier.align(Alignment.End), verticalAlignment = Alignment.CenterVertically) {
                Text(chatTime(m.time), color = Color.Gray, fontSize = 11.sp)
                if (mine) {
                    // Read (blue double tick), delivered (grey double tick) or only sent (single tick)
                    val (mark, color) = when {
                        // A seq of 0 or below never counts as read. For example, with readSeq 7, a
                        // message with seq 5 shows blue, while seq 8 falls through to the
                        // delivered or sent mark.
                        m.seq > 0L && m.seq <= readSeq -> "\u2713\u2713" to Color(0xFF1E88E5)
                        m.delivered -> "\u2713\u2713" to Color.Gray
                        else -> "\u2713" to Color.Gray
                    }
                    Text(" $mark", color = color, fontSize = 11.sp)
                }
            }
        }
    }
}

/*
 * Builds private Compose pieces for screens: a chat tab button that shows whether it is selected,
 * a formatter that turns message timestamps in milliseconds into local hour-and-minute text, and a
 * server status card. The card maps a three-state online flag to a coloured dot and a heading. It
 * shows player counts and a release link only when a status is present and carries a published
 * version. Callers own all state and pass callbacks, and nothing here is remembered between
 * recompositions.
 */
/** Кнопка-вкладка чата. */
@Composable
private fun ChatTabButton(label: String, chosen: Boolean, onClick: () -> Unit) {
    // Selection only changes the text colour and weight, and the click is always forwarded, so
    // tapping the tab that is already chosen still calls onClick.
    TextButton(onClick = onClick) {
        Text(
            label,
            color = if (chosen) MaterialTheme.colorScheme.primary else Color.Gray,
            fontWeight = if (chosen) FontWeight.Bold else FontWeight.Normal,
        )
    }
}

/** Время сообщения «ЧЧ:ММ». */
private fun chatTime(ms: Long): String =
    SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(ms))

/** Карточка состояния сервера: онлайн, число игроков, версия последнего APK. */
@Composable
private fun ServerCard(online: Boolean?, status: ServerStatus?, onOpenApk: () -> Unit) {
    // A null flag means no check has finished yet, so a neutral grey dot is shown instead of a
    // result.
    val (dot, title) = when (online) {
        null -> Color.Gray to "Проверяем сервер..."
        false -> Color(0xFFC62828) to "Сервер не отвечает"
        true -> Color(0xFF2E7D32) to "Сервер работает"
    }
    // A versionCode of zero or below counts as no published APK: a status with versionCode 0
    // prints the placeholder line and hides the release button.
    val hasApk = status != null && status.versionCode > 0
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(Color(0xFFF2F4F7))
            .padding(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(10.dp).clip(CircleShape).background(dot))
            Spacer(Modifier.width(8.dp))
            Text(title, fontWeight = FontWeight.Bold)
        }
        // The player line appears only once a status has arrived, even when the online flag is
        // already known.
        if (status != null) {
            Text(
                "Игроков на сервере: ${status.players}, ${if (status.playing) "партия идёт" else "ждут игроков"}",
                style = MaterialTheme.typography.bodySmall,
            )
        }
        Spacer(Modifier.height(4.dp))
        Text(
            if (hasApk) "Последний APK: версия ${status?.versionName}"
            else "APK пока не опубликован",
            style = MaterialTheme.typography.bodySmall,
        )
        // The button uses the same hasApk test as the text above, so the release link never
        // appears without a version beside it.
        if (hasApk) {
            TextButton(onClick = onOpenApk) { Text("Открыть страницу релиза") }
        }
    }
}

/*
 * Renders a room list that the caller owns and never fetches data itself: it asks the caller for
 * fresh data through onRefresh, and the caller must feed back new rooms or error values to trigger
 * recomposition. The refresh loop starts when the screen enters composition and is cancelled when
 * it leaves.
 */
// A scrollable list of tables with a periodic refresh and a join button for each room.
@Composable
fun RoomsScreen(
    rooms: List<RoomInfo>,
    error: String?,
    onJoin: (Int) -> Unit,
    onRefresh: () -> Unit,
    onBack: () -> Unit,
) {
    // Refresh the room list every 5 seconds while the screen is shown.
    LaunchedEffect(Unit) {
        // Keyed on Unit, so new rooms values do not restart the loop. The first refresh runs at
        // once, and cancellation takes effect at the delay.
        while (true) {
            onRefresh()
            delay(5000L)
        }
    }
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text("Столы", style = MaterialTheme.typography.headlineMedium)
        // An error hides the loading text, but any rooms already passed in are still listed below
        // it. With no error, an empty list always shows the loading text, even if the server
        // simply has no rooms.
        if (error != null) {
            Text(error, color = Color(0xFFC62828))
        } else if (rooms.isEmpty()) {
            Text("Загружаем список столов…")
        }
        for (r in rooms) {
            // A full table or a game in progress can only be joined as a viewer.
            val asViewer = r.playing || r.players >= r.max
            // Uses the default ", " separator, so ["A", "B"] gives ": A, B". With no names, the
            // colon is dropped.
            val people = if (r.names.isEmpty()) "" else ": " + r.names.joinToString()
            Column(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(Color(0xFFF2F4F7))
                    .padding(12.dp)
            ) {
                Text(r.title, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                Text(
                    "За столом: ${r.players} из ${r.max}$people",
                    style = MaterialTheme.typography.bodySmall,
                )
                Text(
                    if (r.playing) "Партия идёт" else "Ждут игроков",
                    style = MaterialTheme.typography.bodySmall,
                )
                Spacer(Modifier.height(6.dp))
                // onJoin gets only the room id, so the viewer-or-seat choice affects the label
                // alone.
                Button(onClick = { onJoin(r.id) }, modifier = Modifier.fillMaxWidth()) {
                    Text(if (asViewer) "Войти зрителем" else "Сесть за стол")
                }
            }
        }
        OutlinedButton(onClick = onBack, modifier = Modifier.fillMaxWidth()) {
            Text("Назад")
        }
    }
}

/*
 * Draws the lobby for a table of up to four seats from three parallel lists indexed by seat:
 * names, ready flags and avatars. `you` is the viewer's seat index, and a negative value marks a
 * spectator. The screen derives the viewer's own readiness and whether everyone is ready, then
 * picks a status line and buttons from these. Player actions go to the caller through the three
 * callbacks.
 */
@Composable
fun LobbyScreen(names: List<String>, ready: List<Boolean>, avatars: List<String>, you: Int,
                onReady: (Boolean) -> Unit, onBot: () -> Unit, onLeave: () -> Unit) {
    val amSeated = you >= 0
    // Checks bounds before indexing, so you = 2 with a ready list of size 2 gives false instead of
    // throwing.
    val myReady = amSeated && you < ready.size && ready[you]
    // `all` is true on an empty list, so the names check keeps an empty table from counting as all
    // ready.
    val allReady = names.isNotEmpty() && ready.all { it }
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
    ) {
        Text("Стол", style = MaterialTheme.typography.headlineMedium)
        Spacer(Modifier.height(12.dp))
        Text("Игроки (${names.size}/4):", fontWeight = FontWeight.Bold)
        // Always draws four rows; with three names, row 4 reads "4. свободно".
        for (i in 0 until 4) {
            val text = if (i < names.size) {
                val mark = if (i == you) " (вы)" else ""
                // `getOrNull` treats a ready list shorter than names as "ждёт" for the missing
                // seats.
                val st = if (ready.getOrNull(i) == true) "готов" else "ждёт"
                "${avatars.getOrNull(i) ?: DEFAULT_AVATAR} ${i + 1}. ${names[i]}$mark — $st"
            } else {
                "${i + 1}. свободно"
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically) {
                Text(text, Modifier.weight(1f))
                // The check mark appears only for occupied seats whose flag is true.
                if (i < names.size && ready.getOrNull(i) == true)
                    Text("✓", color = Color(0xFF2E7D32), fontSize = 22.sp, fontWeight = FontWeight.Bold)
            }
        }
        if (!amSeated) {
            Spacer(Modifier.height(12.dp))
            Text("Вы зритель. Стол полон, место освободится после партии.")
        }
        Spacer(Modifier.height(24.dp))
        Text(
            when {
                !amSeated -> "Ждём, когда освободится место"
                names.size < 2 -> "Ждём второго игрока или играйте с ботом"
                allReady -> "Все готовы, партия начинается…"
                else -> "Партия начнётся, когда все нажмут «Готов»"
            },
            fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge
        )
        Spacer(Modifier.height(8.dp))
        if (amSeated) {
            // Passes the requested new state, not the current one.
            Button(onClick = { onReady(!myReady) }, modifier = Modifier.fillMaxWidth()) {
                Text(if (myReady) "Не готов" else "Готов")
            }
            // The bot offer appears only while the viewer is the sole player.
            if (names.size == 1) {
                Spacer(Modifier.height(8.dp))
                OutlinedButton(onClick = onBot, modifier = Modifier.fillMaxWidth()) { Text("Играть с ботом") }
            }
            Spacer(Modifier.height(8.dp))
        }
        // Spectators and seated players both get the leave button.
        OutlinedButton(onClick = onLeave, modifier = Modifier.fillMaxWidth()) { Text("Выйти в список комнат") }
    }
}

/*
 * GameScreen draws one seat's view of a dominoes game, or a spectator's view, from a GameView
 * snapshot and reports every tap through the callbacks passed in. It keeps only local UI state:
 * the selected hand tile and the board ids from the previous snapshot, which it uses to
 * auto-scroll. The snapshot drives the scoreboard, the status line, the wrapped board, the hand
 * and the action rows. A tap on a hand tile selects it, and the place buttons check that tile
 * against v.legal before onPlay receives its id and 'L' or 'R'. The game only changes when a new
 * GameView arrives.
 */
// ---------------- Game ----------------

@Composable
fun GameScreen(
    v: GameView,
    onPlay: (tileId: Int, side: Char) -> Unit,
    onDraw: () -> Unit,
    onPass: () -> Unit,
    onNext: () -> Unit,
    onLeave: () -> Unit,
    tableTheme: TableTheme,
    hintsOn: Boolean,
    onOpenMenu: () -> Unit,
) {
    // A negative seat marks a spectator, who gets no hand, no place buttons and no draw, pass or
    // next buttons, but keeps the options and leave buttons.
    val isSpectator = v.seat < 0
    // The status check means matching turn and seat alone never enables moves once a round or game
    // has ended.
    val myTurn = v.turn == v.seat && v.status == "PLAYING"
    val selected = remember { mutableStateOf<Int?>(null) }

    // Clearing the selection whenever the turn, the hand or the board size changes stops a stale
    // tile id from an earlier move from driving the place buttons.
    LaunchedEffect(v.turn, v.hand, v.board.size) { selected.value = null }

    // When the board grows, scroll toward the end that just grew.
    val boardScroll = rememberScrollState()
    // Holds the ids of the previous board, which the effect below compares with the new board to
    // tell which end grew.
    var prevBoardIds by remember { mutableStateOf<List<Int>>(emptyList()) }
    // With prev [3,5] and new [3,5,8], the old ids are a prefix, so the view scrolls to the
    // bottom. With new [8,3,5], they are a suffix, so it scrolls to the top. The first board, a
    // shrinking board and any other change do not scroll, but their ids are still recorded.
    LaunchedEffect(v.board) {
        val ids = v.board.map { it.id }
        if (prevBoardIds.isNotEmpty() && ids.size > prevBoardIds.size) {
            // Waiting briefly before reading maxValue gives the taller layout time to be measured.
            delay(30)
            when {
                ids.take(prevBoardIds.size) == prevBoardIds -> boardScroll.animateScrollTo(boardScroll.maxValue)
                ids.takeLast(prevBoardIds.size) == prevBoardIds -> boardScroll.animateScrollTo(0)
            }
        }
        // The ids are stored even when no scroll happened, so the next comparison always uses the
        // latest board.
        prevBoardIds = ids
    }

    // This is null when nothing is selected or the selected id has left the hand, and a null value
    // hides the place-button row.
    val selTile = v.hand.find { it.id == selected.value }
    // Legality is checked per side, because a tile can be legal at one end only. These flags
    // enable the left and right buttons.
    val canLeft = v.legal.any { it.id == selected.value && it.side == 'L' }
    val canRight = v.legal.any { it.id == selected.value && it.side == 'R' }
    // It is true only on your own turn with no legal move, and it chooses between the draw and
    // pass buttons below.
    val noMovesInHand = myTurn && v.legal.isEmpty()

    Column(
        Modifier.fillMaxSize().padding(8.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Scoreboard
        Row(Modifier.fillMaxWidth()) {
            // Each seat gets one equal-weight column. Scores and counts are indexed by seat and
            // must have at least as many entries as names, while a short avatar list falls back to
            // a default avatar.
            v.names.forEachIndexed { idx, nm ->
                val you = if (idx == v.seat) " (вы)" else ""
                val av = v.avatars.getOrNull(idx) ?: DEFAULT_AVATAR
                val active = (idx == v.turn && v.status == "PLAYING")
                Text(
                    "$av $nm$you\n${v.scores[idx]} оч. · ${v.counts[idx]} кост.",
                    textAlign = TextAlign.Center,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    fontWeight = if (active) FontWeight.Bold else FontWeight.Normal,
                    color = if (active) MaterialTheme.colorScheme.primary else Color.Unspecified,
                    modifier = Modifier.weight(1f),
                )
            }
        }
        Text(
            when {
                // While the game is playing, v.turn must be a valid index into names. In any other
                // status the server's message is shown.
                v.status == "PLAYING" -> if (myTurn) "Ваш ход" else "Ходит ${v.names[v.turn]}"
                else -> v.message
            },
            style = MaterialTheme.typography.titleMedium,
        )
        if (isSpectator) {
            Text("Вы зритель. Войдёте за стол в следующей партии.", color = Color(0xFF8A6D00), fontWeight = FontWeight.Bold)
        }

        // Game board (scales the chain to fit width)
        Box(
            Modifier
                .weight(1f)
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp)),
        ) {
            // Table surface behind the board area
            TableBackground(tableTheme, Modifier.matchParentSize())
            // Here maxWidth is the width left after the 8dp padding, and it is what the cell size
            // below is fitted to.
            BoxWithConstraints(Modifier.fillMaxSize().padding(8.dp)) {
            if (v.board.isEmpty()) {
                if (hintsOn) Box(
                    Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center,
                ) { Text("Стол пуст. Первым ходит дубль.",
                        color = if (tableTheme == TableTheme.TILES) Color(0xFF3E2723) else Color.White) }
            } else {
                // With BOARD_COLS at 9 and maxWidth at 270dp, each column allows 30dp, so the cell
                // size is 30dp, or BOARD_UNIT if that is smaller. The board is then at most 270dp wide.
                // One cell is half a tile: at most BOARD_UNIT, shrunk so all columns fit the width.
                // A board taller than the area scrolls vertically.
                val unit: Dp = minOf(BOARD_UNIT, maxWidth / BOARD_COLS)
                val boardW = unit * BOARD_COLS
                // The layout is recomputed only when the board list changes. Each slot gives a
                // cell position, which is scaled by unit, and a crosswise flag. Tiles are drawn
                // with twice the cell size because one cell is half a tile.
                val slots = remember(v.board) { layoutBoard(v.board, BOARD_COLS) }
                val boardH = unit * boardHeightCells(slots)
                // The column is exactly as wide as the board and centred. It shares boardScroll
                // with the auto-scroll effect above, so that effect can move it.
                Column(Modifier.align(Alignment.TopCenter).width(boardW).fillMaxHeight().verticalScroll(boardScroll),
                    verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    Box(Modifier.size(boardW, boardH)) {
                        slots.forEach { s ->
                            DominoTile(
                                a = s.a, b = s.b, width = unit * 2,
                                crosswise = s.crosswise,
                                modifier = Modifier.offset(x = unit * s.x, y = unit * s.y),
                            )
                        }
                    }
                }
            }
            }  // BoxWithConstraints
        }

        // The open ends shown are the first tile's l and the last tile's r.
        if (hintsOn && v.board.isNotEmpty()) {
            Text(
                "Левый конец: ${v.board.first().l} · " +
                    "Правый конец: ${v.board.last().r}",
                style = MaterialTheme.typography.bodySmall,
            )
        }

        // Action row (your Hand tiles are rendered in the Hand box outside the board scroller,
        // so your tiles stay on screen while the board scrolls)
        if (myTurn && selTile != null) {
            Row(Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top) {
                // On an empty board, one opening button sends 'R', the side that Game.legalMoves
                // lists for the opening tile, and is not gated by canLeft or canRight.
                if (v.board.isEmpty()) {
                    Button({ onPlay(selTile.id, 'R') }, modifier = Modifier.weight(1f)) {
                        Text("Открыть костью")
                    }
                } else {
                    Button({ onPlay(selTile.id, 'L') }, Modifier.weight(1f), enabled = canLeft) {
                        Text("Положить слева")
                    }
                    Button({ onPlay(selTile.id, 'R') }, Modifier.weight(1f), enabled = canRight) {
                        Text("Положить справа")
                    }
                }
            }
        }

        // Hand frame (fixed, never scrolls with the board). Spectators have no hand.
        if (!isSpectator) {
            Text("Ваши кости:", fontWeight = FontWeight.Bold)
            LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // The playable and blocked markers appear only with hints on and on your own turn.
                // Tapping a tile selects it only on your turn.
                items(v.hand) { tile ->
                    val canAnything = myTurn && v.legal.any { it.id == tile.id }
                    DominoTile(
                        a = tile.a, b = tile.b, width = HAND_UNIT.dp,
                        selected = (selected.value == tile.id),
                        highlighted = hintsOn && canAnything,
                        // A blocked tile is dimmed, so it looks unlike a playable or selected one.
                        modifier = Modifier.alpha(if (hintsOn && myTurn && !canAnything) 0.4f else 1f)
                            .clickable { if (myTurn) selected.value = tile.id },
                    )
                }
            }
        }

        // Action buttons
        Row(Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top) {
            if (!isSpectator) {
                // There is no branch for a turn that has legal moves, so the row then shows only
                // options and leave. Draw shows the boneyard count, and pass appears once the
                // boneyard is empty.
                when {
                    v.status == "PLAYING" && noMovesInHand && v.boneyard > 0 -> {
                        Button({ onDraw() }, modifier = Modifier.weight(1f)) {
                            Text("Взять (${v.boneyard})")
                        }
                    }
                    v.status == "PLAYING" && noMovesInHand && v.boneyard == 0 -> {
                        Button({ onPass() }, modifier = Modifier.weight(1f)) { Text("Пропустить") }
                    }
                    // Both ROUND_OVER and GAME_OVER call onNext; only the label differs.
                    v.status == "ROUND_OVER" -> {
                        Button({ onNext() }, modifier = Modifier.weight(1f)) { Text("Следующий раунд") }
                    }
                    v.status == "GAME_OVER" -> {
                        Button({ onNext() }, modifier = Modifier.weight(1f)) { Text("Ещё партия") }
                    }
                }
            }
            // Options and leave are always present, for players and spectators alike.
            OutlinedButton({ onOpenMenu() }) { Text("Параметры") }
            OutlinedButton({ onLeave() }) { Text("Покинуть") }
        }
    }
}
