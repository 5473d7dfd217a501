/*
 * Builds private Compose pieces for screens: a chat tab button that shows whether it is selected,
 * a formatter that turns message timestamps in milliseconds into local hour-and-minute text, and a
 * server status card. The card maps a three-state online flag to a coloured dot and a heading. It
 * shows player counts and a release link only when a status is present and carries a published
 * version. Callers own all state and pass callbacks, and nothing here is remembered between
 * recompositions.
 */
package com.example.domino.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.domino.net.ServerStatus
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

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
