/*
 * Shows the detail card for one tracked sent mail inside a parent column: header text, three equal
 * stat tiles, then a control to stop or resume tracking. Every value shown comes from detail.item.
 * The only action that leaves this card is ui.setTracking with the item's id. Stopping goes
 * through a confirmation dialog whose open flag is held in remembered local state, while resuming
 * calls setTracking at once.
 */
package com.obtetra.glimpse.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import com.obtetra.glimpse.data.TrackedDetail

/** Card content for one tracked sent mail: subject, recipient, open stats,
 *  and a way to stop or resume tracking. */
@Composable
fun ColumnScope.TrackedDetailCard(detail: TrackedDetail, ui: MailUi) {
    Column(
        Modifier.fillMaxWidth().padding(20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // A subject that is empty or only whitespace shows the placeholder instead of a blank
        // title.
        Text(
            detail.item.subject.ifBlank { "(no subject)" },
            style = MaterialTheme.typography.titleLarge,
        )
        Spacer(Modifier.height(4.dp))
        Text(
            "To ${detail.item.to}",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Text(
            "Sent ${longDate(detail.item.sent)} · from ${detail.item.account}",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(Modifier.height(14.dp))

        // Stat row: open count, first open, last open.
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // Each tile gets weight(1f), so the three tiles split the row's width equally,
            // whatever their text length.
            StatTile(
                "Opens",
                detail.item.opens.toString(),
                color = GlimpseColors.Wine,
                modifier = Modifier.weight(1f),
            )
            // A firstOpen of zero or less is treated as "not opened yet" and shows a dash; for
            // example, firstOpen = 0 shows "—" rather than a date.
            StatTile(
                "First",
                if (detail.item.firstOpen > 0) shortDate(detail.item.firstOpen) else "—",
                color = GlimpseColors.Blue,
                modifier = Modifier.weight(1f),
            )
            // Last open is shown relative to now through ago, with the same zero-or-less rule as
            // First.
            StatTile(
                "Last",
                if (detail.item.lastOpen > 0) ago(detail.item.lastOpen) else "—",
                color = GlimpseColors.Purple,
                modifier = Modifier.weight(1f),
            )
        }
        Spacer(Modifier.height(12.dp))

        // Stop / resume tracking (stop opens being recorded).
        var showDialog by remember { mutableStateOf(false) }
        // Which control appears depends only on detail.item.tracking. While tracking is on, the
        // button just raises the dialog flag, and nothing changes until the dialog is confirmed.
        if (detail.item.tracking) {
            OutlinedButton(onClick = { showDialog = true }, modifier = Modifier.fillMaxWidth()) {
                Icon(GI.visibilityOff, null, Modifier.size(18.dp))
                Spacer(Modifier.width(8.dp))
                Text("Stop all tracking")
            }
        } else {
            // When tracking is off, a tinted banner replaces the button and explains that new
            // opens aren't recorded.
            Row(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(MaterialTheme.colorScheme.errorContainer)
                    .padding(start = 14.dp, end = 4.dp, top = 4.dp, bottom = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    GI.visibilityOff, null,
                    Modifier.size(18.dp),
                    tint = MaterialTheme.colorScheme.onErrorContainer,
                )
                Spacer(Modifier.width(8.dp))
                // weight(1f) lets the message take the leftover width, which keeps the Resume
                // button pinned to the right edge.
                Text(
                    "Tracking stopped — new opens aren't recorded",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onErrorContainer,
                    modifier = Modifier.weight(1f),
                )
                // Resume has no confirmation step. The banner stays on screen until a detail whose
                // item.tracking is true is passed back in.
                TextButton(onClick = { ui.setTracking(detail.item.id, true) }) { Text("Resume") }
            }
        }

        // The dialog sits outside the if/else and depends only on showDialog. Recomposing the card
        // keeps the flag because it is remembered.
        if (showDialog) {
            // Confirming calls setTracking(id, false) before closing the dialog. Cancel or
            // dismissing the dialog only clears the flag and leaves tracking as it was.
            AlertDialog(
                onDismissRequest = { showDialog = false },
                icon = { Icon(GI.visibilityOff, null) },
                title = { Text("Stop tracking this email?") },
                text = { Text("Opens you've already seen will stay, but Glimpse won't record any new opens or notify you — until you resume tracking.") },
                confirmButton = {
                    TextButton(onClick = {
                        ui.setTracking(detail.item.id, false)
                        showDialog = false
                    }) { Text("Stop tracking") }
                },
                dismissButton = { TextButton(onClick = { showDialog = false }) { Text("Cancel") } },
            )
        }
    }
}
