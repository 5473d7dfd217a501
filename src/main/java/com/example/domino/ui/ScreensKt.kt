/*
 * Renders a two-column grid of theme cards; the caller owns the selection, passing it in as chosen
 * and receiving taps through onPick.
 */
package com.example.domino.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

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
