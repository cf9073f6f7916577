/*
 * Builds the settings screen as one vertically scrolling column. Most rows change a field of
 * ui.prefs in place and then call ui.savePrefs. The tracker section switches between a PIN sign-in
 * form and a sign-out button, depending on ui.trackerSignedIn. The signature editor appears only
 * when there is a current account, and it is saved only by its own button. The lock switch changes
 * nothing here; the new value is handed to onLockToggle. The notification switches call
 * onNotifPermission only when they are turned on.
 */
package com.obtetra.glimpse.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/** Swipe action keys as stored in UiPrefs, with their labels. */
private val swipeChoices = listOf(
    "archive" to "Archive", "delete" to "Delete", "read" to "Read/unread", "star" to "Star", "none" to "None",
)

/**
 * Every change is written to ui.prefs and saved at once. The lock switch goes through
 * onLockToggle, since turning the lock off needs authentication first.
 */
@Composable
fun SettingsScreen(ui: MailUi, snackbar: SnackbarHostState, onLockToggle: (Boolean) -> Unit, onNotifPermission: () -> Unit) {
    // prefs is read again on each composition, and the row callbacks below mutate its fields
    // directly before saving.
    val prefs = ui.prefs
    // The sign-in call runs in this composition-bound scope, so leaving the screen cancels a
    // pending login.
    val scope = rememberCoroutineScope()
    Scaffold(
        topBar = { TopAppBar(title = { Text("Settings") }, navigationIcon = { TrackedBackButton(ui) }) },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { pad ->
        Column(Modifier.padding(pad).fillMaxSize().verticalScroll(rememberScrollState()).padding(bottom = 24.dp)) {
            Section("Glimpse tracking")
            if (!ui.trackerSignedIn) {
                // The remembered PIN lives only inside this branch. After signing in and later
                // out, the field starts empty again.
                var pin by remember { mutableStateOf("") }
                Row(Modifier.padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(pin, { pin = it }, Modifier.weight(1f), label = { Text("Tracker PIN") },
                        singleLine = true, visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword))
                    Spacer(Modifier.width(12.dp))
                    Button(onClick = {
                        scope.launch {
                            // trackerLogin returns null on success or an error message on failure.
                            // Either way the user gets a snackbar.
                            val err = ui.trackerLogin(pin)
                            if (err != null) ui.snack(err) else ui.snack("Signed in to Glimpse tracking")
                        }
                    }) { Text("Sign in") }
                }
            } else {
                Row(Modifier.padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("Signed in", Modifier.weight(1f))
                    OutlinedButton(onClick = { ui.trackerLogout() }) { Text("Sign out") }
                }
            }

            // The signature belongs to the current account; the field restarts from the saved
            // one when the account changes.
            ui.current?.let { acc ->
                Section("Signature")
                // Keyed on acc.email, so switching accounts reloads that account's saved
                // signature. Edits stay local until the save button is pressed.
                var sig by remember(acc.email) { mutableStateOf(ui.signature(acc.email)) }
                OutlinedTextField(sig, { sig = it }, Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                    label = { Text(acc.email) }, minLines = 2)
                OutlinedButton(onClick = { ui.setSignature(acc.email, sig) }, Modifier.padding(16.dp, 8.dp)) {
                    Text("Save signature")
                }
            }

            Section("Theme")
            // The list index is what gets stored: prefs.theme 0 is System, 1 is Light and 2 is
            // Dark.
            listOf("System", "Light", "Dark").forEachIndexed { i, label ->
                Choice(label, prefs.theme == i) { prefs.theme = i; ui.savePrefs() }
            }

            // The same swipe option list is drawn twice. The right flag decides whether
            // prefs.swipeRight or prefs.swipeLeft is read and written.
            for ((title, right) in listOf("Swipe right" to true, "Swipe left" to false)) {
                Section(title)
                swipeChoices.forEach { (key, label) ->
                    Choice(label, (if (right) prefs.swipeRight else prefs.swipeLeft) == key) {
                        if (right) prefs.swipeRight = key else prefs.swipeLeft = key
                        ui.savePrefs()
                    }
                }
                // The preview uses thread 0, so it is skipped when there are no threads to draw.
                if (ui.threads.isNotEmpty()) SwipeRowPreview(ui, 0, right)
            }

            Section("Density")
            // Stored as an index: prefs.density 0 is Comfortable and 1 is Compact.
            listOf("Comfortable", "Compact").forEachIndexed { i, label ->
                Choice(label, prefs.density == i) { prefs.density = i; ui.savePrefs() }
            }

            Section("General")
            SwitchRow("Track new mail by default", prefs.trackByDefault) { prefs.trackByDefault = it; ui.savePrefs() }
            // The preference is saved first. The permission request follows only when the switch
            // turns on; turning it off just saves.
            SwitchRow("Notify me of opens", prefs.notifyOpens) {
                prefs.notifyOpens = it; ui.savePrefs()
                if (it) onNotifPermission()
            }
            SwitchRow("Notify me of new mail", prefs.notifyMail) {
                prefs.notifyMail = it; ui.savePrefs()
                if (it) onNotifPermission()
            }
            // Unlike the other switches, this one never writes prefs.lockOn itself. onLockToggle
            // receives the requested value and decides.
            SwitchRow("Face / fingerprint lock", prefs.lockOn, onLockToggle)
            // "Lock now" appears only when the lock is enabled and ui.deviceSecure is true.
            if (prefs.lockOn && ui.deviceSecure) {
                OutlinedButton(onClick = { ui.lockNow() }, Modifier.padding(16.dp, 8.dp)) { Text("Lock now") }
            }
        }
    }
}

/** A section header in the brand color. */
@Composable
private fun Section(title: String) {
    Text(title, Modifier.padding(start = 16.dp, top = 24.dp, bottom = 8.dp),
        color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.titleSmall)
}

/** A radio row; the whole row is the tap target. */
@Composable
private fun Choice(label: String, selected: Boolean, onClick: () -> Unit) {
    // selectable on the Row makes the whole row one tap target. The RadioButton gets a null
    // onClick so it does not handle taps separately.
    Row(Modifier.fillMaxWidth().selectable(selected, onClick = onClick).padding(horizontal = 16.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        RadioButton(selected, null)
        Text(label)
    }
}

/** A switch row; tapping the text toggles it too. */
@Composable
private fun SwitchRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // toggleable on the Row passes the flipped value to onChange. The Switch's null callback
    // leaves the row as the only tap handler.
    Row(Modifier.fillMaxWidth().toggleable(checked, onValueChange = onChange).padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f))
        Switch(checked, null)
    }
}
