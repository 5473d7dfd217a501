/*
 * Draws the lobby for a table of up to four seats from three parallel lists indexed by seat:
 * names, ready flags and avatars. `you` is the viewer's seat index, and a negative value marks a
 * spectator. The screen derives the viewer's own readiness and whether everyone is ready, then
 * picks a status line and buttons from these. Player actions go to the caller through the three
 * callbacks.
 */
package com.example.domino.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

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
                "${avatars.getOrNull(i) ?: "🙂"} ${i + 1}. ${names[i]}$mark — $st"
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
