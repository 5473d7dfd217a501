/*
 * GameScreen draws one seat's view of a dominoes game, or a spectator's view, from a GameView
 * snapshot and reports every tap through the callbacks passed in. It keeps only local UI state:
 * the selected hand tile and the board ids from the previous snapshot, which it uses to
 * auto-scroll. The snapshot drives the scoreboard, the status line, the wrapped board, the hand
 * and the action rows. A tap on a hand tile selects it, and the place buttons check that tile
 * against v.legal before onPlay receives its id and 'L' or 'R'. The game only changes when a new
 * GameView arrives.
 */
package com.example.domino.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.example.domino.net.GameView
import kotlinx.coroutines.delay

// ---------------- Game ----------------

@Composable
fun GameScreen(
    v: GameView,
    onPlay: (tileId: Int, side: Char) -> Unit,
    onDraw: () -> Unit,
    onPass: () -> Unit,
    onNext: () -> Unit,
    onLeave: () -> Unit,
    tableTheme: TableTheme,
    hintsOn: Boolean,
    onOpenMenu: () -> Unit,
) {
    // A negative seat marks a spectator, who gets no hand, no place buttons and no draw, pass or
    // next buttons, but keeps the options and leave buttons.
    val isSpectator = v.seat < 0
    // The status check means matching turn and seat alone never enables moves once a round or game
    // has ended.
    val myTurn = v.turn == v.seat && v.status == "PLAYING"
    val selected = remember { mutableStateOf<Int?>(null) }

    // Clearing the selection whenever the turn, the hand or the board size changes stops a stale
    // tile id from an earlier move from driving the place buttons.
    LaunchedEffect(v.turn, v.hand, v.board.size) { selected.value = null }

    // When the board grows, scroll toward the end that just grew.
    val boardScroll = rememberScrollState()
    // Holds the ids of the previous board, which the effect below compares with the new board to
    // tell which end grew.
    var prevBoardIds by remember { mutableStateOf<List<Int>>(emptyList()) }
    // With prev [3,5] and new [3,5,8], the old ids are a prefix, so the view scrolls to the
    // bottom. With new [8,3,5], they are a suffix, so it scrolls to the top. The first board, a
    // shrinking board and any other change do not scroll, but their ids are still recorded.
    LaunchedEffect(v.board) {
        val ids = v.board.map { it.id }
        if (prevBoardIds.isNotEmpty() && ids.size > prevBoardIds.size) {
            // Waiting briefly before reading maxValue gives the taller layout time to be measured.
            delay(30)
            when {
                ids.take(prevBoardIds.size) == prevBoardIds -> boardScroll.animateScrollTo(boardScroll.maxValue)
                ids.takeLast(prevBoardIds.size) == prevBoardIds -> boardScroll.animateScrollTo(0)
            }
        }
        // The ids are stored even when no scroll happened, so the next comparison always uses the
        // latest board.
        prevBoardIds = ids
    }

    // This is null when nothing is selected or the selected id has left the hand, and a null value
    // hides the place-button row.
    val selTile = v.hand.find { it.id == selected.value }
    // Legality is checked per side, because a tile can be legal at one end only. These flags
    // enable the left and right buttons.
    val canLeft = v.legal.any { it.id == selected.value && it.side == 'L' }
    val canRight = v.legal.any { it.id == selected.value && it.side == 'R' }
    // It is true only on your own turn with no legal move, and it chooses between the draw and
    // pass buttons below.
    val noMovesInHand = myTurn && v.legal.isEmpty()

    Column(
        Modifier.fillMaxSize().padding(8.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Scoreboard
        Row(Modifier.fillMaxWidth()) {
            // Each seat gets one equal-weight column. Scores and counts are indexed by seat and
            // must have at least as many entries as names, while a short avatar list falls back to
            // a default avatar.
            v.names.forEachIndexed { idx, nm ->
                val you = if (idx == v.seat) " (вы)" else ""
                val av = v.avatars.getOrNull(idx) ?: "🙂"
                val active = (idx == v.turn && v.status == "PLAYING")
                Text(
                    "$av $nm$you\n${v.scores[idx]} оч. · ${v.counts[idx]} кост.",
                    textAlign = TextAlign.Center,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    fontWeight = if (active) FontWeight.Bold else FontWeight.Normal,
                    color = if (active) MaterialTheme.colorScheme.primary else Color.Unspecified,
                    modifier = Modifier.weight(1f),
                )
            }
        }
        Text(
            when {
                // While the game is playing, v.turn must be a valid index into names. In any other
                // status the server's message is shown.
                v.status == "PLAYING" -> if (myTurn) "Ваш ход" else "Ходит ${v.names[v.turn]}"
                else -> v.message
            },
            style = MaterialTheme.typography.titleMedium,
        )
        if (isSpectator) {
            Text("Вы зритель. Войдёте за стол в следующей партии.", color = Color(0xFF8A6D00), fontWeight = FontWeight.Bold)
        }

        // Game board (scales the chain to fit width)
        Box(
            Modifier
                .weight(1f)
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp)),
        ) {
            // Table surface behind the board area
            TableBackground(tableTheme, Modifier.matchParentSize())
            // Here maxWidth is the width left after the 8dp padding, and it is what the cell size
            // below is fitted to.
            BoxWithConstraints(Modifier.fillMaxSize().padding(8.dp)) {
            if (v.board.isEmpty()) {
                if (hintsOn) Box(
                    Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center,
                ) { Text("Стол пуст. Первым ходит дубль.",
                        color = if (tableTheme == TableTheme.TILES) Color(0xFF3E2723) else Color.White) }
            } else {
                // With cols at 9 and maxWidth at 270dp, each column allows 30dp, so the cell size
                // is 30dp, or BOARD_UNIT if that is smaller. The board is then at most 270dp wide.
                val cols = 9                       // board wrap width in cells
                // One cell is half a tile: at most BOARD_UNIT, shrunk so all columns fit the width.
                // A board taller than the area scrolls vertically.
                val unit: Dp = minOf(BOARD_UNIT, maxWidth / cols)
                val boardW = unit * cols
                // The layout is recomputed only when the board list changes. Each slot gives a
                // cell position, which is scaled by unit, and a crosswise flag. Tiles are drawn
                // with twice the cell size because one cell is half a tile.
                val slots = remember(v.board) { layoutBoard(v.board, cols) }
                val boardH = unit * boardHeightCells(slots)
                // The column is exactly as wide as the board and centred. It shares boardScroll
                // with the auto-scroll effect above, so that effect can move it.
                Column(Modifier.align(Alignment.TopCenter).width(boardW).fillMaxHeight().verticalScroll(boardScroll),
                    verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    Box(Modifier.size(boardW, boardH)) {
                        slots.forEach { s ->
                            DominoTile(
                                a = s.a, b = s.b, unit = unit * 2,
                                horizontal = s.crosswise,
                                modifier = Modifier.offset(x = unit * s.x, y = unit * s.y),
                            )
                        }
                    }
                }
            }
            }  // BoxWithConstraints
        }

        // The open ends shown are the first tile's l and the last tile's r.
        if (hintsOn && v.board.isNotEmpty()) {
            Text(
                "Левый конец: ${v.board.first().l} · " +
                    "Правый конец: ${v.board.last().r}",
                style = MaterialTheme.typography.bodySmall,
            )
        }

        // Action row (your Hand tiles are rendered in the Hand box outside the board scroller,
        // so your tiles stay on screen while the board scrolls)
        if (myTurn && selTile != null) {
            Row(Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top) {
                // On an empty board, one opening button always sends 'L' and is not gated by
                // canLeft or canRight.
                if (v.board.isEmpty()) {
                    Button({ onPlay(selTile.id, 'L') }, modifier = Modifier.weight(1f)) {
                        Text("Открыть костью")
                    }
                } else {
                    Button({ onPlay(selTile.id, 'L') }, Modifier.weight(1f), enabled = canLeft) {
                        Text("Положить слева")
                    }
                    Button({ onPlay(selTile.id, 'R') }, Modifier.weight(1f), enabled = canRight) {
                        Text("Положить справа")
                    }
                }
            }
        }

        // Hand frame (fixed, never scrolls with the board). Spectators have no hand.
        if (!isSpectator) {
            Text("Ваши кости:", fontWeight = FontWeight.Bold)
            LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // The playable and blocked markers appear only with hints on and on your own turn.
                // Tapping a tile selects it only on your turn.
                items(v.hand) { tile ->
                    val canAnything = myTurn && v.legal.any { it.id == tile.id }
                    DominoTile(
                        a = tile.a, b = tile.b, unit = HAND_UNIT2.dp,
                        isDouble = tile.isDouble,
                        selected = (selected.value == tile.id),
                        markPlayable = hintsOn && canAnything,
                        markBlocked = hintsOn && myTurn && !canAnything,
                        onClick = { if (myTurn) selected.value = tile.id },
                    )
                }
            }
        }

        // Action buttons
        Row(Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top) {
            if (!isSpectator) {
                // There is no branch for a turn that has legal moves, so the row then shows only
                // options and leave. Draw shows the boneyard count, and pass appears once the
                // boneyard is empty.
                when {
                    v.status == "PLAYING" && noMovesInHand && v.boneyard > 0 -> {
                        Button({ onDraw() }, modifier = Modifier.weight(1f)) {
                            Text("Взять (${v.boneyard})")
                        }
                    }
                    v.status == "PLAYING" && noMovesInHand && v.boneyard == 0 -> {
                        Button({ onPass() }, modifier = Modifier.weight(1f)) { Text("Пропустить") }
                    }
                    // Both ROUND_OVER and GAME_OVER call onNext; only the label differs.
                    v.status == "ROUND_OVER" -> {
                        Button({ onNext() }, modifier = Modifier.weight(1f)) { Text("Следующий раунд") }
                    }
                    v.status == "GAME_OVER" -> {
                        Button({ onNext() }, modifier = Modifier.weight(1f)) { Text("Ещё партия") }
                    }
                }
            }
            // Options and leave are always present, for players and spectators alike.
            OutlinedButton({ onOpenMenu() }) { Text("Параметры") }
            OutlinedButton({ onLeave() }) { Text("Покинуть") }
        }
    }
}
