/*
 * Renders chat messages as bubbles and sends a typed draft. sendDraft reads and writes the draft
 * through the shared MutableState, so clearing it there updates whichever composable reads that
 * state. ChatBubble puts the user's own messages on the right in green and others' on the left in
 * white with a sender header. It shows each message's time, and for own messages a receipt mark
 * chosen by comparing the message's seq with readSeq.
 */
package com.example.domino.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.domino.net.ChatMessage

// Send action of the chat dialog: sends the trimmed draft to the tab and clears it.
private fun sendDraft(onSend: (String, String) -> Unit, tab: String, draftState: MutableState<String>) {
    // Delegating with `by` routes every read and write straight to draftState.
    var draft by draftState
    val text = draft.trim()
    // A draft that is empty or only whitespace never calls onSend and is left in the field as
    // typed.
    if (text.isNotEmpty()) {
        onSend(tab, text)
        // The draft is cleared only after onSend returns, so if onSend throws, the draft stays in
        // the field.
        draft = ""
    }
}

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
