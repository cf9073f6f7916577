/*
 * Renders a lazy-list row saying the current folder is empty; only labelId "INBOX" gets the
 * caught-up wording.
 */
package com.obtetra.glimpse.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.EmptyFolderItem(ui: MailUi) {
    EmptyState(
        icon = GI.inbox,
        title = if (ui.folder.labelId == "INBOX") "You're all caught up" else "Nothing in ${ui.folder.title}",
        subtitle = null,
    )
}
