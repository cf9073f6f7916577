/*
 * Shows a refresh icon button that asks MailUi to load tracked items when tapped; the RowScope
 * receiver limits it to rows.
 */
package com.obtetra.glimpse.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.obtetra.glimpse.R

@Composable
internal fun RowScope.TrackedReloadButton(ui: MailUi) {
    // The click lambda is remembered per ui, so recomposition reuses it until a different MailUi
    // arrives.
    IconButton(onClick = remember(ui) { { ui.loadTracked() } }) {
        Icon(Icons.Rounded.Refresh, stringResource(R.string.reload), Modifier.size(24.dp))
    }
}
