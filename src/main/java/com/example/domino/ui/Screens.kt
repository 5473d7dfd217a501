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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.example.domino.SERVER_HOST
import com.example.domino.net.ServerStatus
import com.example.domino.update.AppUpdate
import com.example.domino.update.UpdateInfo
import kotlinx.coroutines.delay

private const val BOARD_COLS = 9
private val CHAT_WALLPAPER = Color(0xFFECE5DD)
private val BOARD_UNIT = 44.dp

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
            DominoTile(5, 3, u = 56.dp)
            DominoTile(3, 3, u = 56.dp)
            DominoTile(3, 6, u = 56.dp)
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
