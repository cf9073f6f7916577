/*
 * Draws one mail conversation held in MailUi.thread and sends each thread action to MailUi with
 * the thread id. ThreadScreen owns the top bar, the overflow menu and the label dialog. Its body
 * shows a spinner, an error text or the message list, depending on MailUi's loading and error
 * state. MessageView draws each message and adds the reply, reply-all and forward buttons under
 * the final one. The screen keeps only two flags of its own, menu and labels; everything else is
 * read from MailUi on each recomposition.
 */
package com.obtetra.glimpse.ui

import android.content.Intent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import com.obtetra.glimpse.data.Message
import com.obtetra.glimpse.data.Mime
import kotlinx.coroutines.launch

/** One conversation: its messages, the thread actions, and reply / forward under the last one. */
@Composable
fun ThreadScreen(ui: MailUi, snackbar: SnackbarHostState, id: String) {
    // menu is the overflow DropdownMenu's expanded flag; labels opens the label dialog drawn after
    // the Scaffold.
    var menu by remember { mutableStateOf(false) }
    var labels by remember { mutableStateOf(false) }
    // Read on each recomposition. While it is null, the list and the label dialog are not drawn,
    // Restore is not offered and the star shows its outline.
    val th = ui.thread
    Scaffold(
        topBar = {
            TopAppBar(
                title = {},
                navigationIcon = { IconButton(onClick = { ui.back() }) { Icon(GI.back, "Back") } },
                actions = {
                    IconButton(onClick = { ui.archive(id) }) { Icon(GI.archive, "Archive") }
                    IconButton(onClick = { ui.trash(id) }) { Icon(GI.delete, "Delete") }
                    IconButton(onClick = { ui.setRead(id, false); ui.back() }) {
                        // This tap clears the read flag and then navigates back, both in the same
                        // click.
                        Icon(GI.markEmailUnread, "Mark unread")
                    }
                    IconButton(onClick = { ui.toggleStar(id) }) {
                        // The filled star shows only when the loaded thread carries STARRED; a
                        // null thread or label list falls through to the outline icon.
                        Icon(if (th?.labelIds?.contains("STARRED") == true) GI.star else GI.starBorder, "Star")
                    }
                    IconButton(onClick = { menu = true }) { Icon(GI.more, "More") }
                    DropdownMenu(menu, { menu = false }) {
                        // Closes the menu, then acts.
                        @Composable fun Item(text: String, go: () -> Unit) =
                            DropdownMenuItem(text = { Text(text) }, onClick = { menu = false; go() })
                        Item("Move to inbox") { ui.moveToInbox(id) }
                        Item("Report spam") { ui.spam(id) }
                        Item("Delete forever") { ui.deleteForever(id) }
                        // Restore is offered only for a thread already in TRASH; every other item
                        // shows whatever the thread's labels.
                        if (th?.labelIds?.contains("TRASH") == true) Item("Restore") { ui.restore(id) }
                        Item("Labels") { labels = true }
                    }
                },
            )
        },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { pad ->
        Box(Modifier.padding(pad).fillMaxSize()) {
            val err = ui.threadError
            // Loading is checked first, so an error stays hidden while a load runs; the list needs
            // both no error and a loaded thread.
            if (ui.threadLoading) CircularProgressIndicator(Modifier.align(Alignment.Center))
            else if (err != null) Text(err, Modifier.align(Alignment.Center).padding(24.dp))
            else if (th != null) LazyColumn(Modifier.fillMaxSize()) {
                item {
                    Text(th.subject, Modifier.padding(16.dp), style = MaterialTheme.typography.titleLarge)
                }
                // Each message is compared with the final one by equality, and a match gets last =
                // true and with it the reply row.
                items(th.messages) { m -> MessageView(ui, m, m == th.messages.last()) }
            }
        }
    }

    // While labels is true but th is null, nothing is drawn.
    if (labels && th != null) {
        // Because these remembers sit inside this if, their state is dropped when the dialog
        // closes, so each opening starts again from the thread's current labels.
        val had = th.labelIds.toSet()
        // Example: with had {INBOX, Label_1}, unticking Label_1 and ticking Label_2 leaves on
        // {INBOX, Label_2}, so Apply sends add [Label_2] and remove [Label_1], and INBOX is left
        // alone.
        var on by remember { mutableStateOf(had) }
        AlertDialog(
            onDismissRequest = { labels = false },
            title = { Text("Labels") },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    // Only user labels get a row, so any other label in had stays in on and never
                    // appears in either diff.
                    ui.userLabels.forEach { l ->
                        Row(
                            Modifier.fillMaxWidth().toggleable(l.id in on) { on = if (it) on + l.id else on - l.id },
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // The Checkbox has no handler; the row's toggleable takes the tap, so
                            // a tap anywhere on the row flips the label.
                            Checkbox(l.id in on, null)
                            Text(l.name)
                        }
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    labels = false
                    ui.setLabels(id, (on - had).toList(), (had - on).toList())
                }) { Text("Apply") }
            },
            dismissButton = { TextButton(onClick = { labels = false }) { Text("Cancel") } },
        )
    }
}

/** A message: sender, date, recipients, tracking line, text, attachment chips; [last] adds the reply buttons. */
@Composable
private fun MessageView(ui: MailUi, m: Message, last: Boolean) {
    val colors = MaterialTheme.colorScheme
    val ctx = LocalContext.current
    // Attachment downloads run in this scope, which is cancelled when this message leaves
    // composition.
    val scope = rememberCoroutineScope()
    // Null when the message has no tracking info, which hides the tracking line.
    val track = ui.trackOf(m)
    Column(Modifier.fillMaxWidth().padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Avatar(m.from.display, m.from.email, 40.dp)
            Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                Text(m.from.display, fontWeight = FontWeight.SemiBold)
                // Display names of all recipients, joined with the default comma separator and cut
                // to one line.
                Text("to " + m.to.joinToString { it.display }, style = MaterialTheme.typography.bodySmall,
                    color = colors.onSurfaceVariant, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            Text(shortDate(m.date), style = MaterialTheme.typography.labelMedium, color = colors.onSurfaceVariant)
        }
        // With zero opens the line reads as sent but not opened. A tap on either form opens the
        // tracked mail by its tracking id.
        if (track != null) Text(
            if (track.opens > 0) "✓✓ Opened ${track.opens} times" else "✓ Sent, not opened yet",
            Modifier.padding(top = 8.dp).clickable { ui.openTracked(track.id) },
            color = if (track.opens > 0) GlimpseColors.Green else colors.onSurfaceVariant,
            style = MaterialTheme.typography.labelLarge,
        )
        SelectionContainer {
            // The plain text part is preferred; the HTML part is converted only when the text is
            // blank.
            Text(m.text.ifBlank { Mime.htmlToText(m.html) }, Modifier.padding(vertical = 12.dp))
        }
        m.attachments.forEach { a ->
            AssistChip(
                onClick = {
                    scope.launch {
                        try {
                            // The file must be fetched before a URI can be made; a failure here
                            // skips the viewer and lands in the outer catch.
                            val f = ui.download(a)
                            // The authority must match the FileProvider declared for the app,
                            // otherwise getUriForFile throws and the outer catch reports it.
                            val uri = FileProvider.getUriForFile(ctx, "com.obtetra.glimpse.files", f)
                            try {
                                // The read-grant flag lets the chosen app read the content URI. If
                                // no app can start, that failure is caught here and gets its own
                                // message instead of friendly(e).
                                ctx.startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(uri, a.mimeType)
                                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
                            } catch (_: Exception) {
                                ui.snack("No app can open this file")
                            }
                        } catch (e: Exception) {
                            // Download and URI errors are turned into snackbar text by friendly.
                            ui.snack(friendly(e))
                        }
                    }
                },
                label = {
                    Row {
                        Text(a.filename)
                        Text(sizeText(a.size), Modifier.padding(start = 8.dp), color = colors.onSurfaceVariant)
                    }
                },
                leadingIcon = { Icon(GI.attachFile, null) },
            )
        }
        if (last) Row(Modifier.padding(top = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The RowScope receiver is what allows weight(1f), which splits the row into three
            // equal buttons.
            @Composable fun RowScope.Action(icon: ImageVector, text: String, go: () -> Unit) =
                OutlinedButton(onClick = go, Modifier.weight(1f), contentPadding = PaddingValues(horizontal = 8.dp)) {
                    Icon(icon, text, Modifier.size(18.dp))
                    Text(text, Modifier.padding(start = 4.dp), maxLines = 1)
                }
            Action(GI.reply, "Reply") { ui.reply(m, false) }
            // Both reply buttons use the same call; the flag is true only for Reply all.
            Action(GI.replyAll, "Reply all") { ui.reply(m, true) }
            Action(GI.forward, "Forward") { ui.forward(m) }
        }
    }
    // The divider sits outside the padded column, so it spans the full width under every message,
    // the last one included.
    HorizontalDivider(color = colors.outlineVariant)
}
