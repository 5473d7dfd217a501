/*
 * Draws parts of the domino game screen with Jetpack Compose: a one-line opponent status chip, a
 * collapsible developer panel and a full-screen chat with table and hall tabs. The composables
 * hold no game state of their own. They read a UiState or message lists passed in, and they
 * forward actions to AppViewModel methods or to caller callbacks. Only UI-local state lives here:
 * the panel's open flag, the chat draft and the chat scroll position. The chat relies on the
 * caller to update the chosen tab through onTab and to append sent messages to the lists it passes
 * back.
 */
package com.example.domino.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.example.domino.net.ChatMessage

// Opponent status chip: plain text, compact, single line.
@Composable
private fun OpponentStatusChip(opp: OppView?) {
    // A null opponent gives a waiting placeholder. Otherwise the fields are joined with dots, so
    // name "A", count 3, pts 12 and ready gives "A: 3 · 12" plus the ready suffix, and an opponent
    // who is not ready gets no suffix.
    val text = if (opp == null) "Соперник скоро..."
        else "${opp.name}: ${opp.count} · ${opp.pts}${if (opp.ready) " · готов" else ""}"
    // The chip fills the width only to centre the surface. Together with maxLines = 1, this keeps
    // the chip one row tall however long the name is.
    Box(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 2.dp), contentAlignment = Alignment.Center) {
        Surface(shape = RoundedCornerShape(8.dp), color = WoodDeep) {
            Text(
                text,
                modifier = Modifier.padding(horizontal = 10.dp, vertical = 2.dp),
                style = MaterialTheme.typography.bodySmall,
                color = CreamText,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1
            )
        }
    }
}

/**
 * Shows a DEV toggle and, when it is open, debug controls for drawing from the boneyard,
 * discarding, and resetting when everyone is blocked.
 */
@Composable
private fun DevDebugPanel(ui: UiState, vm: AppViewModel) {
    // Toggled by the DEV button.
    var show by remember { mutableStateOf(false) }
    TextButton(
        onClick = { show = !show },
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp),
        colors = ButtonDefaults.textButtonColors(contentColor = GreenFelt)
    ) { Text(if (show) "DEV ▴" else "DEV ▾") }
    // Returning early still leaves the toggle button on screen, so the panel can be reopened. The
    // open flag is remembered only while this composable stays in the composition.
    if (!show) return
    Column(
        Modifier.padding(horizontal = 12.dp).fillMaxWidth().background(WoodDeep, RoundedCornerShape(12.dp)).padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        // A blank game id is shown as a dash, so the line never ends with an empty value.
        Text("Сейчас ${ui.boneyardCount}, ищем пару? ID: ${ui.gameId.ifBlank { "—" }}", color = CreamText, style = MaterialTheme.typography.bodySmall)
        // The controls below appear only when the player's own view is known.
        ui.me?.let { m ->
            Text("Встать шутом (ничью): очки станут 0", color = CreamText, style = MaterialTheme.typography.bodySmall)
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // The context is read here, during composition, because LocalContext cannot be
                // read inside the onClick lambdas that need it.
                val ctxDev = LocalContext.current
                Button(onClick = { if (!m.myTurn) vm.drawFromBoneyard(ctxDev) },
                    modifier = Modifier.weight(1f),
                    enabled = !m.myTurn && ui.boneyardCount > 0 && (vm.hand.size < 5 || ui.boneyardCount <= 7)
                ) { Text("Добрать в руку") }
                // Same call as the button above, but with discard = true, under the identical
                // enable rule.
                Button(onClick = { if (!m.myTurn) vm.drawFromBoneyard(ctxDev, discard = true) },
                    modifier = Modifier.weight(1f),
                    enabled = !m.myTurn && ui.boneyardCount > 0 && (vm.hand.size < 5 || ui.boneyardCount <= 7)
                ) { Text("Сбросить") }
            }
            // The reset action is offered only when the boneyard is exactly 0. At any other count,
            // a hint label takes its place.
            if (ui.boneyardCount == 0)
                Button(onClick = { vm.resetChombo() }, modifier = Modifier.fillMaxWidth(), colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF8E2430))) { Text("ЖМИ: ВСЕ ЗАБЛОКИРОВАЛИСЬ") }
            else Text("Кнопка шута: когда в кости 0, все заблокировались или поровну", style = MaterialTheme.typography.labelSmall, color = CreamText)
        }
    }
}
// ==================================== CHAT ====================================
private val CHAT_WALLPAPER = Color(0xFFECE5DD)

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
                    onValueChange = { draft = it.take(200) }, // limit the draft to 200 characters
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

private data class Bubble(val content: String, val mine: Boolean, val system: Boolean, val at: Long)

/**
 * The selected tab is shown as a filled tonal button and the others as text buttons. Both call the
 * same onClick, so choosing the current tab again just repeats onTab.
 */
@Composable
private fun ChatTabButton(label: String, chosen: Boolean, onClick: () -> Unit) {
    if (chosen) FilledTonalButton(onClick = onClick) { Text(label) }
    else TextButton(onClick = onClick) { Text(label) }
}
