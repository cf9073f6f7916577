/*
 * Draws one open-event row for a lazy list index by taking the event at that index and pairing it
 * with a remembered toggle callback built for the same index, detail and MailUi.
 */
package com.obtetra.glimpse.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.obtetra.glimpse.data.OpenEvent
import com.obtetra.glimpse.data.TrackedDetail

class ItemsIndexedItemContent(
    val items: List<OpenEvent>,
    val ui: MailUi,
    val detail: TrackedDetail,
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        val event = items[index]
        val onToggle = trackedOpenToggle(ui, detail, index)
        OpenRow(event, onToggle)
    }
}
