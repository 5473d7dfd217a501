/*
 * Renders a stateless settings dialog: every value it shows comes in as a parameter, and every
 * control reports a change through its callback, so the caller owns the state and must pass new
 * values back for the dialog to update. Avatars are laid out seven to a row, and the selected one
 * is found by comparing strings. The music style label is looked up by id in TRACKS. Two
 * ThemePicker grids handle the table theme and the app background theme.
 */
package com.example.domino.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.domino.net.AVATARS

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
