/*
 * Wraps reads and writes of the Compose MutableState holders that GameScreen keeps, sends a chosen
 * tile to an onPlay callback with an end marker, and adds thin composables that forward their
 * arguments unchanged to the menu, chat, player-menu, lobby, rooms, game and theme screens. None
 * of these helpers holds state of its own. Every value lives in the MutableState or the lambdas
 * that callers pass in.
 */
package com.example.domino.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.example.domino.game.Tile
import com.example.domino.net.ChatMessage
import com.example.domino.net.GameView
import com.example.domino.net.ServerStatus
import com.example.domino.update.UpdateInfo

// Accessors for the state GameScreen keeps across recompositions.

fun readSelected(selected: MutableState<Int?>): Int? {
    // Reading value from inside a composable subscribes that composable, so a later write
    // recomposes it; null means no tile is selected.
    return selected.value

}

fun writeSelected(selected: MutableState<Int?>, value: Int?) {
    // Passing null clears the selection, and the write notifies every composable that read this
    // state.
    selected.value = value
}

private fun readPrevIds(prevIds: MutableState<List<Int>>): List<Int> {
    // The ids are kept as one list value, not as a separate state per id.
    return prevIds.value
}

private fun writePrevIds(prevIds: MutableState<List<Int>>, ids: List<Int>) {
    // The whole list is swapped in a single write, so readers see either the old ids or the new
    // ones and never a mix.
    prevIds.value = ids
}

// Plays the selected tile on the given end of the chain ('L' or 'R').

private fun gameScreenPlayRightFirst(onPlay: (Int, Char) -> Unit, selTile: Tile) {
    // The tile is not checked here: only its id and 'R' reach onPlay.
    onPlay(selTile.id, 'R')
}

private fun gameScreenPlayLeft(onPlay: (Int, Char) -> Unit, selTile: Tile) {
    // The same call as the right-side helpers, except that it sends 'L'.
    onPlay(selTile.id, 'L')
}

private fun gameScreenPlayRightSecond(onPlay: (Int, Char) -> Unit, selTile: Tile) {
    onPlay(selTile.id, 'R')
}

// Re-run the screens and dialogs with the same arguments on recomposition.

@Composable
private fun menuScreenRestart(
    name: String,
    onStart: () -> Unit,
    update: UpdateInfo,
    address: String,
    port: Int,
    onHost: () -> Unit,
    onJoin: () -> Unit,
    online: Boolean?,
    status: ServerStatus,
    onOpenApk: () -> Unit,
    onSettings: () -> Unit,
    onQuit: () -> Unit,
) {
    // Arguments go in by position. If MenuScreen's parameters were reordered, same-typed lambdas
    // such as onHost and onJoin could swap without any compile error.
    MenuScreen(
        name, onStart,
        update,
        address, port,
        onHost, onJoin,
        online, status, onOpenApk,
        onSettings,
        onQuit
    )
}

@Composable
private fun chatDialogRestart(
    open: Boolean,
    draft: String,
    onDraftChange: (String) -> Unit,
    messages: List<ChatMessage>,
    names: List<String>,
    readSeq: Long,
    mineSeq: Long,
    title: String,
    onSend: (String, String) -> Unit,
    onClose: () -> Unit,
) {
    // readSeq and mineSeq are both Long, so swapping their order would still compile and would
    // pass the wrong values.
    ChatDialog(
        open, draft, onDraftChange, messages, names,
        readSeq, mineSeq,
        title, onSend, onClose
    )
}

@Composable
private fun playerMenuDialogRestart(
    name: String,
    onAction: (String) -> Unit,
    muted: Boolean,
    onMuteToggle: () -> Unit,
    title: String,
    onClose: () -> Unit,
    theme: TableTheme,
    onThemePick: (TableTheme) -> Unit,
    chosenTheme: TableTheme,
    onTheme: (TableTheme) -> Unit,
    blocked: Boolean,
    onBlock: () -> Unit,
    subtitle: String,
    onReport: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // This call has many adjacent pairs of the same type, such as theme and chosenTheme, and their
    // order must match PlayerMenuDialog's parameters.
    PlayerMenuDialog(
        name, onAction,
        muted, onMuteToggle,
        title, onClose,
        theme, onThemePick,
        chosenTheme, onTheme,
        blocked, onBlock,
        subtitle, onReport,
        onDismiss
    )
}

@Composable
private fun chatBubbleRestart(message: ChatMessage, mine: Boolean, readSeq: Long) {
    ChatBubble(message, mine, readSeq)
}

@Composable
private fun chatTabButtonRestart(label: String, chosen: Boolean, onClick: () -> Unit) {
    ChatTabButton(label, chosen, onClick)
}
@Composable
private fun serverCardRestart(online: Boolean?, status: ServerStatus, onOpenApk: () -> Unit) {
    ServerCard(online, status, onOpenApk)
}
@Composable
private fun gameScreenRestart(
    view: GameView,
    onPlay: (Int, Char) -> Unit,
    onDraw: () -> Unit,
    onPass: () -> Unit,
    onMenu: () -> Unit,
    onChat: () -> Unit,
    theme: TableTheme,
    mine: Boolean,
    onBack: () -> Unit,
) {
    // All nine arguments pass straight through in GameScreen's order.
    GameScreen(view, onPlay, onDraw, onPass, onMenu, onChat, theme, mine, onBack)
}

@Composable
private fun lobbyScreenRestart(
    names: List<String>,
    ready: List<Boolean>,
    avatars: List<String>,
    you: Int,
    onReady: (Boolean) -> Unit,
    onBot: () -> Unit,
    onLeave: () -> Unit,
) {
    // you is passed as a plain Int, next to the per-player lists names, ready and avatars.
    LobbyScreen(names, ready, avatars, you, onReady, onBot, onLeave)
}

@Composable
private fun roomsScreenRestart(
    rooms: List<RoomInfo>,
    error: String?,
    onJoin: (Int) -> Unit,
    onRefresh: () -> Unit,
    onBack: () -> Unit,
) {
    RoomsScreen(rooms, error, onJoin, onRefresh, onBack)
}
@Composable
private fun themePickerRestart(options: List<TableTheme>, chosen: TableTheme, onPick: (TableTheme) -> Unit) {
    ThemePicker(options, chosen, onPick)
}
