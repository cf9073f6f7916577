/*
 * Shows a back-arrow icon button that calls back() on the given MailUi when tapped, with its
 * content description taken from a string resource.
 */
package com.obtetra.glimpse.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.obtetra.glimpse.R

@Composable
internal fun TrackedBackButton(ui: MailUi) {
    // Remembering the lambda keyed on ui hands IconButton the same onClick across recompositions
    // until a different MailUi is passed.
    IconButton(onClick = remember(ui) { { ui.back() } }) {
        Icon(
            Icons.AutoMirrored.Rounded.ArrowBack,
            stringResource(R.string.back),
            Modifier.size(24.dp),
        )
    }
}
