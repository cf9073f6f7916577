/*
 * Draws an icon-only back-arrow button, tinted DarkBlueText, that calls back() on the given MailUi
 * when tapped.
 */
package com.obtetra.glimpse.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

@Composable
fun OneScreenBackButton(ui: MailUi) {
    IconButton(onClick = { ui.back() }) {
        // The description gives accessibility services a spoken label, since the button shows no
        // text.
        Icon(Icons.AutoMirrored.Filled.ArrowBack, tint = DarkBlueText, contentDescription = "Go back")
    }
}
