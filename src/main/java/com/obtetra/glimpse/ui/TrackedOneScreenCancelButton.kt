/*
 * Draws a Cancel text button that only sets the caller's shared ask state to false.
 */
package com.obtetra.glimpse.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun OneCancelButton(ask: MutableState<Boolean>) {
    // Any composable reading ask recomposes after the tap.
    TextButton(
        onClick = {
            ask.value = false
        }
    ) { Text("Cancel", color = DarkBlueText) }
}
