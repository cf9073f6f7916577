/*
 * Shows the mark-read icon and description while anyUnread is true, and the mark-unread pair
 * otherwise.
 */
package com.obtetra.glimpse.ui

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal class MarkReadIconContent(private val anyUnread: Boolean) {
    @Composable operator fun invoke() {
        Icon(
            if (anyUnread) GI.markEmailRead else GI.markEmailUnread,
            if (anyUnread) "Mark read" else "Mark unread",
        )
    }
}
