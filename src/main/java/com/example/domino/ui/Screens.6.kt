/*
 * Renders a room list that the caller owns and never fetches data itself: it asks the caller for
 * fresh data through onRefresh, and the caller must feed back new rooms or error values to trigger
 * recomposition. The refresh loop starts when the screen enters composition and is cancelled when
 * it leaves.
 */
package com.example.domino.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.domino.net.RoomInfo
import kotlinx.coroutines.delay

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
