/*
 * Draws the current folder's title as a small label-style heading row in a lazy list, tinted with
 * the theme's onSurfaceVariant color.
 */
package com.obtetra.glimpse.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.FolderTitleItem(ui: MailUi) {
    // Start 20dp, top 10dp, bottom 4dp keeps the heading closer to the rows below.
    Text(
        ui.folder.title,
        style = MaterialTheme.typography.labelLarge,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        modifier = Modifier.padding(start = 20.dp, top = 10.dp, bottom = 4.dp),
    )
}
