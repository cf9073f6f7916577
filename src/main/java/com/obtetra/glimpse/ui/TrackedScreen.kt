/*
 * Shows sent mail that has open tracking, all read from MailUi. TrackedScreen lists the tracked
 * mails and loads them when it enters composition. A tap calls openTracked, after which
 * TrackedOneScreen shows MailUi.trackedOne as a summary card followed by one row per recorded
 * open. Each screen picks what to draw by checking MailUi's sign-in, loading and error state in a
 * fixed order, so an earlier state hides the later ones. OpenRow draws one open and reports a
 * reclassification through its callback; StatTile is a small tinted value tile.
 */
package com.obtetra.glimpse.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.obtetra.glimpse.data.OpenEvent

/**
 * The tracked sent mail, reloaded on every visit. Signed out, it only points to Settings; a tap on
 * a row opens that mail with its opens.
 */
@Composable
fun TrackedScreen(ui: MailUi, snackbar: SnackbarHostState) {
    // The Unit key makes the load run once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { ui.loadTracked() }
    val colors = MaterialTheme.colorScheme
    Scaffold(
        topBar = {
            TopAppBar(title = { Text("Tracked") }, navigationIcon = { TrackedBackButton(ui) },
                actions = { TrackedReloadButton(ui) })
        },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { pad ->
        Box(Modifier.padding(pad).fillMaxSize()) {
            // Shared by every centred state below: aligned in the Box and inset by 24dp.
            val center = Modifier.align(Alignment.Center).padding(24.dp)
            // The checks run in order: signed out wins over loading, loading over an error, and an
            // error over an empty list, so exactly one state shows.
            when {
                !ui.trackerSignedIn -> Column(center, horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("Sign in to Glimpse tracking in Settings", textAlign = TextAlign.Center)
                    Spacer(Modifier.height(12.dp))
                    // Pushes Settings onto the navigation stack, so back returns here.
                    Button(onClick = { ui.push(Screen.Settings) }) { Text("Settings") }
                }
                ui.trackedLoading -> CircularProgressIndicator(center)
                ui.trackedError != null -> Text(ui.trackedError ?: "", center, color = colors.error)
                ui.tracked.isEmpty() -> Text("No tracked mail yet", center, color = colors.onSurfaceVariant)
                else -> LazyColumn(Modifier.fillMaxSize()) {
                    // Rows are keyed by tracking id, so Compose keeps each row's state with its
                    // mail when the list reloads or reorders.
                    items(ui.tracked, key = { it.id }) { t ->
                        ListItem(
                            headlineContent = {
                                Text(t.subject.ifBlank { "(no subject)" }, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            },
                            supportingContent = {
                                Column {
                                    Text("To ${t.to}", maxLines = 1, overflow = TextOverflow.Ellipsis)
                                    Row {
                                        // Opened mail shows its count in green, followed by the time of the last open.
                                        Text(if (t.opens > 0) "Opened ${t.opens}×" else "Not opened",
                                            color = if (t.opens > 0) GlimpseColors.Green else colors.onSurfaceVariant)
                                        if (t.opens > 0) Text(" · ${ago(t.lastOpen)}")
                                    }
                                }
                            },
                            trailingContent = {
                                Column(horizontalAlignment = Alignment.End) {
                                    Text(shortDate(t.sent), style = MaterialTheme.typography.labelSmall)
                                    // The eye-off icon marks mails whose tracking is off; a mail
                                    // still tracked shows only its date.
                                    if (!t.tracking) Icon(GI.visibilityOff, "Tracking stopped", Modifier.size(18.dp))
                                }
                            },
                            modifier = Modifier.clickable { ui.openTracked(t.id) },
                        )
                        // A divider follows every row, the last one included.
                        HorizontalDivider(color = colors.outlineVariant)
                    }
                }
            }
        }
    }
}

/**
 * One tracked mail: its card, then its opens newest first. The top-bar eye icon stops tracking
 * after a confirmation; the card itself can stop and resume too.
 */
@Composable
fun TrackedOneScreen(ui: MailUi, snackbar: SnackbarHostState) {
    // The selected mail's detail. It is null until loaded, which also hides the stop-tracking
    // action and the dialog.
    val d = ui.trackedOne
    // Plain remembered state that does not survive configuration changes; true shows the untrack
    // confirmation.
    val ask = remember { mutableStateOf(false) }
    Scaffold(
        topBar = {
            TopAppBar(title = { Text("Tracked email") }, navigationIcon = { OneScreenBackButton(ui) },
                actions = {
                    if (d != null && d.item.tracking) {
                        // Shown only while the mail is still tracked, so a stopped mail is never
                        // offered a second stop.
                        IconButton(onClick = { ask.value = true }) { Icon(GI.visibilityOff, "Stop tracking") }
                    }
                })
        },
        snackbarHost = { SnackbarHost(snackbar) },
        containerColor = MaterialTheme.colorScheme.surfaceContainerLow,
    ) { pad ->
        Box(Modifier.padding(pad).fillMaxSize()) {
            // Loading hides the error and the error hides the detail; with d null and neither flag
            // set, the area stays empty.
            when {
                ui.trackedLoading -> CircularProgressIndicator(Modifier.align(Alignment.Center))
                ui.trackedError != null -> Text(ui.trackedError ?: "", Modifier.align(Alignment.Center).padding(24.dp),
                    color = MaterialTheme.colorScheme.error)
                d != null -> LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    item { TrackedItemCard(d, ui) }
                    item { Text("Opens", Modifier.padding(top = 8.dp), style = MaterialTheme.typography.titleMedium) }
                    // The placeholder is an extra item. itemsIndexed adds nothing for an empty
                    // list, so the two never show together.
                    if (d.opens.isEmpty()) item { Text("No opens yet", color = MaterialTheme.colorScheme.onSurfaceVariant) }
                    // Each open's content is built from the whole list, the UI state and the
                    // detail, then invoked with this item scope and the index.
                    itemsIndexed(d.opens) { i, _ -> ItemsIndexedItemContent(d.opens, ui, d).invoke(this, i) }
                }
            }
        }
    }
    // Drawn outside the Scaffold so it covers the whole screen; it needs d because the confirm
    // button acts on that mail.
    if (ask.value && d != null) AlertDialog(
        onDismissRequest = { ask.value = false },
        title = { Text("Untrack this email?") },
        text = { Text("Glimpse won't record new opens of this email.") },
        confirmButton = { OneUntrackButton(ui, d, ask) },
        dismissButton = { OneCancelButton(ask) },
    )
}

/**
 * One open of a tracked mail. The buttons reclassify it: "Mark real" counts it as the
 * recipient's, "Mark as mine" as the sender's own.
 */
@Composable
fun OpenRow(event: OpenEvent, onToggle: (Boolean) -> Unit) {
    val colors = MaterialTheme.colorScheme
    Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = colors.surface)) {
        Column(Modifier.padding(start = 16.dp, top = 12.dp, end = 8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The headline is the open's time in long form. The kind sits at the right and is
                // green only for "real".
                Text(longDate(event.t), Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
                Text(event.kind, Modifier.padding(end = 8.dp), style = MaterialTheme.typography.labelLarge,
                    color = if (event.kind == "real") GlimpseColors.Green else colors.onSurfaceVariant)
            }
            // Blank details are left out rather than shown as empty separators.
            Text(listOf(event.where, event.device, event.via).filter { it.isNotBlank() }.joinToString(" · "),
                style = MaterialTheme.typography.bodyMedium, color = colors.onSurfaceVariant)
            // The reason line is shown only when the event has one.
            if (event.why.isNotBlank()) Text(event.why, style = MaterialTheme.typography.bodySmall, color = colors.onSurfaceVariant)
            Row(Modifier.align(Alignment.End)) {
                // Each button is disabled when the open already has that kind, so a tap always
                // asks for a change; any kind other than "real" or "self" leaves both enabled.
                TextButton(onClick = { onToggle(true) }, enabled = event.kind != "real") { Text("Mark real") }
                TextButton(onClick = { onToggle(false) }, enabled = event.kind != "self") { Text("Mark as mine") }
            }
        }
    }
}

/** A tile tinted with [color]: the value large, the label small beneath it. */
@Composable
fun StatTile(label: String, value: String, color: Color, modifier: Modifier = Modifier) {
    // The clip comes before the background, so the tint at 12% alpha fills only the 14dp rounded
    // shape; the padding after it keeps the text inside the tint.
    Column(modifier.clip(RoundedCornerShape(14.dp)).background(color.copy(alpha = 0.12f)).padding(12.dp)) {
        Text(value, color = color, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold, maxLines = 1)
        Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
    }
}
