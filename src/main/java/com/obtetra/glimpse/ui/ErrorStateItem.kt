package com.obtetra.glimpse.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * Error state for the current folder. Offers an explicit "Try again".
 */
@Composable
internal fun LazyItemScope.ErrorStateItem(ui: MailUi) {
    // The cloud-off icon needs the exact text "No connection"; a null error shows an empty title.
    EmptyState(
        icon = if (ui.error == "No connection") GI.cloudOff else GI.errorOutline,
        title = ui.error ?: "",
        subtitle = "Pull down or tap to try again",
        actionLabel = "Try again",
        onAction = { ui.loadFolder() },
    )
}
