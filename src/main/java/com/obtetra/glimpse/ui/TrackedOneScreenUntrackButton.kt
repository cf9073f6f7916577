/*
 * Draws an Untrack text button that resets the shared ask state and turns off tracking for the
 * detail's item through MailUi.
 */
package com.obtetra.glimpse.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.obtetra.glimpse.data.TrackedDetail

@Composable
fun OneUntrackButton(ui: MailUi, detail: TrackedDetail, ask: MutableState<Boolean>) {
    TextButton(
        onClick = { ask.value = false; ui.setTracking(detail.item.id, false) }
    ) { Text("Untrack", color = DarkBlueText) }
}
