/*
 * Builds the app's main layout. The top bar shows an error or an empty spacer, then a chat button
 * with the combined unread count and a menu button, and the activity's screens fill the area
 * below. Everything is read from and written to the activity's shared state object. The player
 * menu and chat dialogs appear only while their open flags are true. Closing the menu may
 * reconnect to the hall.
 */
package com.example.domino

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.example.domino.ui.ChatDialog
import com.example.domino.ui.PlayerMenuDialog

class OnCreateContent(private val activity: MainActivity) {

    @Composable
    fun Content() {
        Column(Modifier.fillMaxSize()) {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                // A non-null error takes the bar's free width in red. Tapping it sets the error to
                // null, so the text disappears on the next recomposition.
                val err = activity.state.error
                if (err != null) {
                    Text(
                        err,
                        color = Color.Red,
                        modifier = Modifier.weight(1f).clickable { activity.state.error = null })
                } else {
                    // With no error, the weighted spacer fills the same width, so the two buttons
                    // stay at the right edge either way.
                    Spacer(Modifier.weight(1f))
                }
                // The button shows table and hall unread counts summed, for example 2 table plus 3
                // hall gives 5.
                val unread = activity.state.tableUnread + activity.state.hallUnread
                TextButton(onClick = { activity.openChat() }) { ChatButtonLabel(unread) }
                TextButton(onClick = { activity.state.menuOpen = true }) { MenuButtonLabel(activity) }
            }
            activity.Screens()
        }
        // Each setter is passed as a method reference, so the dialog changes state only through
        // the activity.
        if (activity.state.menuOpen) {
            PlayerMenuDialog(
                myName = activity.state.myName, onNameChange = activity::changeName,
                musicOn = activity.state.musicOn, onToggleMusic = activity::toggleMusic,
                musicStyle = activity.state.musicStyle, onNextStyle = activity::nextStyle,
                tableTheme = activity.state.tableTheme,
                onTheme = activity::changeTheme,
                appTheme = activity.state.appTheme, onAppTheme = activity::changeAppTheme,
                hintsOn = activity.state.hintsOn, onToggleHints = activity::toggleHints,
                avatar = activity.state.avatar, onAvatar = activity::changeAvatar,
                onDismiss = {
                    activity.state.menuOpen = false
                    // вышел — оно может сменить ник, нужно переподключение с новым именем
                    if (activity.hall == null || activity.hall?.name !=
                        activity.state.myName.trim().ifBlank { "Игрок" }
                    ) {
                        // The name is trimmed and a blank name counts as "Игрок", so a name of
                        // only spaces matches a hall already named "Игрок" and no restart happens.
                        activity.startHall()
                    }
                })
        }
        if (activity.state.chatOpen) {
            // Tabs are shown only on the lobby and game screens. The read sequence numbers let the
            // dialog tell seen messages from new ones.
            ChatDialog(
                inTable = activity.state.screen == Screen.LOBBY ||
                    activity.state.screen == Screen.GAME,
                tab = activity.state.chatTab,
                onTab = activity::openChatTab,
                tableMessages = activity.state.tableChat,
                hallMessages = activity.state.hallChat,
                tableReadSeq = activity.state.tableReadSeq,
                hallReadSeq = activity.state.hallReadSeq,
                myName = activity.state.myName,
                onSend = activity::sendChat,
                onDismiss = { activity.state.chatOpen = false })
        }
    }

}

/** Подпись кнопки чата: непрочитанное в скобках, если оно есть. */
@Composable
fun ChatButtonLabel(unread: Int) {
    Text(if (unread > 0) "💬 Чат ($unread)" else "💬 Чат")
}

/** Подпись кнопки меню: аватарка игрока. */
@Composable
fun MenuButtonLabel(activity: MainActivity) {
    Text("${activity.state.avatar} Меню")
}
