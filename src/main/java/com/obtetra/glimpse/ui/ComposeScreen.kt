/*
 * Renders the email compose screen as a view over the draft held in a shared MailUi object. Every
 * edit is turned into a copy of the Draft and written back to ui.draft, so the screen recomposes
 * from that state rather than keeping its own copy of the fields. ComposeScreen builds the top bar
 * menu, address rows, subject, tracking card, body, attachment chips and quoted text, and hands
 * row layout to FieldRow, text input to BareField, the tracking toggle to TrackCard and file rows
 * to FileChip. Setting ui.draft to null closes the screen, while discarding first asks for
 * confirmation and then calls ui.discardDraft. File picking is only set up outside inspection
 * mode.
 */
package com.obtetra.glimpse.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.obtetra.glimpse.data.Draft
import com.obtetra.glimpse.data.Mime

/**
 * Draws nothing when ui.draft is null. Callbacks go through upd, which reads the latest ui.draft
 * rather than the captured d, so an edit that arrives late applies to whatever draft is current at
 * that moment.
 */
@Composable
fun ComposeScreen(ui: MailUi, snackbar: SnackbarHostState) {
    // d is a snapshot of the draft for this composition. It is used only for display, and no write
    // goes through it.
    val d = ui.draft ?: return

    // Applies a change to the current draft, if there still is one
    fun upd(f: (Draft) -> Draft) {
        // Because of ?.let, a null draft stays null. A change that arrives after Close has set the
        // draft to null is therefore dropped and does not bring the draft back.
        ui.draft = ui.draft?.let(f)
    }

    // Local UI flags for the overflow menu, the From address picker and the discard confirmation.
    // They are remembered per composition and start as false.
    var menu by remember { mutableStateOf(false) }
    val fromMenu = remember { mutableStateOf(false) }
    var showFromMenu by fromMenu
    var confirmDiscard by remember { mutableStateOf(false) }
    // The value is true in inspection mode, where no launcher is created. This also hides the
    // Attach item, because that item depends on picker being non-null.
    val inspecting = LocalInspectionMode.current

    // System file picker
    val picker = if (!inspecting) rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        if (uris.isNotEmpty()) ui.addFiles(uris)
    } else null

    // The title follows the draft's mode, and any mode not listed falls back to Compose.
    val title = when (d.mode) {
        Draft.Mode.REPLY -> "Reply"; Draft.Mode.REPLY_ALL -> "Reply all"
        Draft.Mode.FORWARD -> "Forward"; else -> "Compose"
    }

    val colors = MaterialTheme.colorScheme
    Scaffold(
        containerColor = colors.surface,
        topBar = {
            TopAppBar(title = { Text(title) },
                navigationIcon = {
                    IconButton(onClick = { ui.draft = null }) { Icon(GI.close, "Close") }
                },
                actions = {
                    IconButton(onClick = { val err = ui.checkDraft(ui.draft!!); if (err != null) ui.snack(err) else ui.send(ui.draft!!) {} },
                        enabled = !ui.sending) { Icon(GI.send, "Send") }
                    IconButton(onClick = { menu = true }) { Icon(GI.more, null) }
                    DropdownMenu(menu, { menu = false }) {
                        if (picker != null) {
                            DropdownMenuItem(text = { Text("Attach file") }, onClick = {
                                menu = false
                                picker.launch("*/*")
                            })
                        }
                        // The label reads the snapshot d, but the toggle negates the current value
                        // inside upd. A stale snapshot therefore cannot flip the flag the wrong
                        // way.
                        DropdownMenuItem(text = { Text(if (d.showCc) "Hide Cc/Bcc" else "Show Cc/Bcc") }, onClick = {
                            menu = false
                            upd { it.copy(showCc = !it.showCc) }
                        })
                        // This item does not discard anything itself. It only sets confirmDiscard,
                        // so the dialog at the end of ComposeScreen asks first.
                        DropdownMenuItem(text = { Text("Discard") }, onClick = {
                            menu = false
                            confirmDiscard = true
                        })
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = colors.surface)
            )
        },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { pad ->
        Column(Modifier.padding(pad).fillMaxSize().imePadding().verticalScroll(rememberScrollState())) {

            // From / To / Cc / Bcc rows
            Box {
                // The From row is clickable only when there are two or more send-as addresses.
                // With zero or one address, the menu can never open.
                FieldRow(label = "From", modifier = Modifier.clickable(enabled = ui.sendAs.size > 1) { showFromMenu = true }) {
                    Text(d.from, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
                }
                // Choosing an address copies it into from. The list is read from ui.sendAs on each
                // composition.
                DropdownMenu(showFromMenu, { showFromMenu = false }) { with(SendAsMenuContent(ui, fromMenu, d)) { Content() } }
            }
            HorizontalDivider(color = colors.outlineVariant)
            // Recipients are stored as the raw text typed, and this field does not split or check
            // addresses. The Email keyboard type also turns off auto-capitalization in BareField.
            FieldRow(label = "To", modifier = Modifier) {
                with(ToFieldRow(d, ui)) { Content() }
            }
            HorizontalDivider(color = colors.outlineVariant)
            // When showCc is false, the Cc and Bcc rows are only hidden. Their text stays in the
            // draft, because the toggle changes nothing but showCc.
            if (d.showCc) {
                FieldRow(label = "Cc", modifier = Modifier) {
                    with(CcFieldRow(d, ui)) { Content() }
                }
                HorizontalDivider(color = colors.outlineVariant)
                FieldRow(label = "Bcc", modifier = Modifier) {
                    with(BccFieldRow(d, ui)) { Content() }
                }
                HorizontalDivider(color = colors.outlineVariant)
            }

            // Subject
            Box(Modifier.padding(horizontal = 16.dp, vertical = 4.dp)) {
                // The subject has no side label. Its placeholder shows "Subject" while the field
                // is empty, and the Text keyboard type gives sentence capitalization.
                BareField(d.subject, { v -> upd { it.copy(subject = v) } },
                    modifier = Modifier.fillMaxWidth(), keyboardType = KeyboardType.Text,
                    label = "Subject", style = TextStyle(fontWeight = FontWeight.Medium))
            }
            HorizontalDivider(color = colors.outlineVariant)

            // Track toggle
            TrackCard(on = d.track, signedIn = ui.trackerSignedIn, onChange = { v -> upd { it.copy(track = v) } })

            // Body
            Box(Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
                // The body is multi-line, so the IME action is Default rather than Next. The 180dp
                // minimum height keeps a large tap area even when the body is empty.
                BareField(d.body, { v -> upd { it.copy(body = v) } },
                    modifier = Modifier.fillMaxWidth().heightIn(min = 180.dp),
                    keyboardType = KeyboardType.Text, label = "Compose email", singleLine = false)
            }

            // Attachments
            if (d.attachments.isNotEmpty() || d.forwarded.isNotEmpty()) {
                // The section is shown when either list is non-empty, with 8dp between chips.
                Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // List minus element removes only the first equal entry, so two equal
                    // attachments need two taps to remove. The removal works on the current
                    // draft's list, not on d.
                    d.attachments.forEach { a -> FileChip(a.name, sizeText(a.size)) { upd { it.copy(attachments = it.attachments - a) } } }
                    // Forwarded items show filename instead of name but are removed from forwarded
                    // in the same way.
                    d.forwarded.forEach { a -> FileChip(a.filename, sizeText(a.size)) { upd { it.copy(forwarded = it.forwarded - a) } } }
                }
            }

            // Quoted text toggle (replies)
            if (d.quotedHtml.isNotBlank()) {
                // showQuoted is remembered inside the if, so it resets to hidden whenever
                // quotedHtml becomes blank and later non-blank again.
                var showQuoted by remember { mutableStateOf(false) }
                Text(if (showQuoted) "Hide quoted text" else "Show quoted text",
                    modifier = Modifier.padding(16.dp).clip(RoundedCornerShape(8.dp)).clickable { showQuoted = !showQuoted }.padding(4.dp),
                    color = colors.primary, style = MaterialTheme.typography.labelLarge)
                if (showQuoted) {
                    // The quoted HTML is converted by Mime.htmlToText each time it is shown. It is
                    // read-only here and not part of the editable body.
                    Text(text = Mime.htmlToText(d.quotedHtml),
                        modifier = Modifier.padding(horizontal = 16.dp).border(0.dp, Color.Transparent).padding(start = 10.dp),
                        color = colors.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
                }
            }
            // Leaves 80dp of scrollable space below the last item.
            Spacer(Modifier.height(80.dp))
        }
    }

    // Confirm clears the flag before calling ui.discardDraft. Dismissing, or choosing Keep
    // editing, only closes the dialog.
    if (confirmDiscard) AlertDialog(
        onDismissRequest = { confirmDiscard = false },
        confirmButton = { TextButton(onClick = { confirmDiscard = false; ui.discardDraft() }) { Text("Discard") } },
        dismissButton = { TextButton(onClick = { confirmDiscard = false }) { Text("Keep editing") } },
        title = { Text("Discard this draft?") },
    )
}

/**
 * The card is highlighted and the switch shows on only when both on and signedIn are true. When
 * signed out, the row and switch are disabled, but the stored on value is left as it was.
 */
@Composable
fun TrackCard(on: Boolean, signedIn: Boolean, onChange: (Boolean) -> Unit) {
    val scheme = MaterialTheme.colorScheme
    Card(
        Modifier.padding(horizontal = 12.dp, vertical = 10.dp).fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = if (on && signedIn) scheme.primaryContainer else scheme.surfaceContainer),
        elevation = CardDefaults.cardElevation(defaultElevation = 1.dp),
    ) {
        // Tapping anywhere on the row also toggles, by passing !on to onChange. The clickable is
        // disabled when signed out.
        Row(Modifier.clickable(enabled = signedIn) { onChange(!on) }.padding(horizontal = 14.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically) {
            Icon(GI.visibility, null, tint = scheme.primary)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text("Track", style = MaterialTheme.typography.titleMedium)
                Text(
                    when {
                        // Order matters here: the sign-in prompt takes priority over the on or off
                        // message.
                        !signedIn -> "Sign in to Glimpse tracking in Settings to track opens"
                        on -> "You'll see ✓✓ and get a notification when it's opened"
                        else -> "This email won't be tracked"
                    },
                    color = scheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // When signed out, onCheckedChange is null and enabled is false, so the switch cannot
            // be toggled.
            Switch(checked = on && signedIn, onCheckedChange = if (signedIn) onChange else null, enabled = signedIn)
        }
    }
}

/**
 * The fixed 52dp label column keeps the From, To, Cc and Bcc values aligned. The caller's modifier
 * is applied first, so a clickable passed in covers the whole row, including its padding.
 */
@Composable
private fun FieldRow(label: String, modifier: Modifier = Modifier, content: @Composable RowScope.() -> Unit) {
    Row(modifier.fillMaxWidth().heightIn(min = 52.dp).padding(start = 16.dp, end = 4.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Text(label, modifier = Modifier.width(52.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyLarge)
        content()
    }
}

/**
 * Email fields get no auto-capitalization, and other fields capitalize sentences. Single-line
 * fields show a Next IME action, while multi-line fields use Default. The typed text merges the
 * given style over bodyLarge and then forces the onSurface color. The placeholder uses only the
 * given style, not bodyLarge, so its size can differ from the typed text.
 */
@Composable
fun BareField(
    value: String, onValueChange: (String) -> Unit, modifier: Modifier, keyboardType: KeyboardType, label: String = "",
    style: TextStyle = TextStyle(), singleLine: Boolean = true
) {
    // Borderless text field with a placeholder shown while empty
    BasicTextField(
        value = value, onValueChange = onValueChange, modifier = modifier.padding(vertical = 12.dp),
        textStyle = MaterialTheme.typography.bodyLarge.merge(style).copy(color = MaterialTheme.colorScheme.onSurface),
        keyboardOptions = KeyboardOptions(capitalization = if (keyboardType == KeyboardType.Email) KeyboardCapitalization.None else KeyboardCapitalization.Sentences, keyboardType = keyboardType, imeAction = if (singleLine) ImeAction.Next else ImeAction.Default),
        singleLine = singleLine,
        enabled = true,
        cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
        decorationBox = { inner ->
            if (value.isEmpty()) Text(label, color = Color.Unspecified, style = style)
            inner()
        },
    )
}

/**
 * The row is clipped before the background is drawn, so the surface color follows the 14dp rounded
 * shape. Only start padding is set, and the remove button fills the end of the row.
 */
@Composable
fun FileChip(name: String, size: String, onRemove: () -> Unit) {
    Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(MaterialTheme.colorScheme.surfaceContainer).padding(start = 12.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Icon(GI.insertDriveFile, null, modifier = Modifier.size(20.dp), tint = GlimpseColors.Red)
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            // Long file names are cut to one line with an ellipsis.
            Text(name, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.Medium,
                overflow = TextOverflow.Ellipsis, maxLines = 1)
            // The size line is left out when sizeText yields a blank string.
            if (size.isNotBlank()) Text(size, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
        }
        // The file name is part of the content description, so each remove button can be told
        // apart by accessibility services.
        IconButton(onClick = onRemove) { Icon(GI.close, contentDescription = "Remove $name") }
    }
}
