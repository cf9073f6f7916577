package com.obtetra.glimpse.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.obtetra.glimpse.data.OpenEvent
import com.obtetra.glimpse.data.TrackedDetail

class ItemsIndexedItemContent(
    val items: List<Any>,
    val ui: MailUi,
    val detail: TrackedDetail,
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        // Every item must be an OpenEvent, or this cast throws.
        val event = items[index] as OpenEvent
        // The toggle itself maps this row index to the newest-first position.
        val onToggle = trackedOpenToggle(ui, detail, index)
        OpenRow(event, onToggle)
    }
}
