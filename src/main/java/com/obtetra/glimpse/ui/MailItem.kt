package com.obtetra.glimpse.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.Text
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.obtetra.glimpse.data.ThreadSummary

/**
 * A thread row: avatar (a checkbox while selecting), senders, subject, snippet, date, a ✓✓ tick for
 * tracked mail (green once opened), star and attachment marks. Unread rows are bold.
 */
@Composable
fun MailItem(
    t: ThreadSummary,
    selected: Boolean,
    selectionMode: Boolean,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
    onToggleCheck: () -> Unit,
) {
    val ui = LocalMailUi.current
    val colors = MaterialTheme.colorScheme
    val bold = if (t.unread) FontWeight.Bold else FontWeight.Normal
    // Compact density halves the vertical padding.
    val pad = if (ui.prefs.density == 1) 4.dp else 10.dp
    val track = ui.trackOf(t)
    Row(
        Modifier.fillMaxWidth()
            .background(if (selected) colors.secondaryContainer else colors.background)
            .combinedClickable(onLongClick = onLongClick, onClick = onClick)
            .padding(start = 16.dp, top = pad, bottom = pad),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (selectionMode) Checkbox(selected, { onToggleCheck() })
        else Box(Modifier.clip(CircleShape).clickable(onClick = onToggleCheck)) {
            Avatar(t.participants, t.fromEmail, 40.dp)
        }
        Column(Modifier.weight(1f).padding(start = 14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(t.participants, Modifier.weight(1f), fontWeight = bold, maxLines = 1,
                    overflow = TextOverflow.Ellipsis)
                if (track != null) Text("✓✓", Modifier.padding(horizontal = 4.dp),
                    color = if (track.opens > 0) GlimpseColors.Green else colors.onSurfaceVariant)
                Text(shortDate(t.date), style = MaterialTheme.typography.labelMedium, fontWeight = bold,
                    color = colors.onSurfaceVariant)
            }
            Text(t.subject, fontWeight = bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(t.snippet, style = MaterialTheme.typography.bodyMedium, color = colors.onSurfaceVariant,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            IconButton(onClick = { ui.toggleStar(t.id) }) {
                Icon(if (t.starred) GI.star else GI.starBorder, if (t.starred) "Unstar" else "Star",
                    tint = if (t.starred) GlimpseColors.Amber else colors.onSurfaceVariant)
            }
            if (t.hasAttachment) Icon(GI.attachFile, "Attachment", Modifier.size(16.dp),
                tint = colors.onSurfaceVariant)
        }
    }
}

/** The plain, non-interactive row, as the swipe preview shows it. */
@Composable
fun ThreadRow(ui: MailUi, t: ThreadSummary) {
    MailItem(t, false, false, {}, {}, {})
}

/**
 * A row that acts on swipes (UiPrefs.swipeRight / swipeLeft); tap opens the thread, or toggles it
 * while selecting, and a long press selects. Swipes are off while selecting.
 */
@Composable
fun SwipeRow(ui: MailUi, t: ThreadSummary) {
    val state = rememberSwipeToDismissBoxState()
    val selecting = ui.selected.isNotEmpty()
    LaunchedEffect(state.currentValue) {
        val act = when (state.currentValue) {
            SwipeToDismissBoxValue.StartToEnd -> ui.prefs.swipeRight
            SwipeToDismissBoxValue.EndToStart -> ui.prefs.swipeLeft
            SwipeToDismissBoxValue.Settled -> return@LaunchedEffect
        }
        when (act) {
            "archive" -> ui.archive(t.id)
            "delete" -> ui.trash(t.id)
            "read" -> ui.setRead(t.id, t.unread)
            "star" -> ui.toggleStar(t.id)
        }
        // Settled again, so a row that comes back (undo) is not left swiped away.
        state.snapTo(SwipeToDismissBoxValue.Settled)
    }
    SwipeToDismissBox(
        state = state,
        backgroundContent = {
            val right = state.dismissDirection == SwipeToDismissBoxValue.StartToEnd
            val (color, icon) = swipeLook(if (right) ui.prefs.swipeRight else ui.prefs.swipeLeft)
            if (state.dismissDirection != SwipeToDismissBoxValue.Settled) Box(
                Modifier.fillMaxSize().background(color).padding(horizontal = 24.dp),
                contentAlignment = if (right) Alignment.CenterStart else Alignment.CenterEnd,
            ) { Icon(icon, null, tint = Color.White) }
        },
        enableDismissFromStartToEnd = ui.prefs.swipeRight != "none",
        enableDismissFromEndToStart = ui.prefs.swipeLeft != "none",
        gesturesEnabled = !selecting,
    ) {
        MailItem(
            t = t, selected = t.id in ui.selected, selectionMode = selecting,
            onClick = { if (selecting) ui.toggleSelect(t.id) else ui.openThread(t.id) },
            onLongClick = { ui.toggleSelect(t.id) },
            onToggleCheck = { ui.toggleSelect(t.id) },
        )
    }
}

/** Colour, icon and label of a swipe action. */
fun swipeLook(action: String): Triple<Color, ImageVector, String> = when (action) {
    "archive" -> Triple(GlimpseColors.Green, GI.archive, "Archive")
    "delete" -> Triple(GlimpseColors.Red, GI.delete, "Delete")
    "read" -> Triple(GlimpseColors.Blue, GI.markEmailRead, "Read / unread")
    "star" -> Triple(GlimpseColors.Amber, GI.star, "Star")
    else -> Triple(Color.Gray, GI.block, "None")
}
