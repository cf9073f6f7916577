package com.obtetra.glimpse.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.obtetra.glimpse.data.TrackedDetail

// Opens are shown newest first, so the row index is mapped back to the list position.
@Composable
fun trackedOpenToggle(ui: MailUi, detail: TrackedDetail, index: Int) =
    remember(ui, detail, index) {
        { isOpen: Boolean -> ui.markOpen(detail.item.id, detail.opens.size - 1 - index, isOpen) }
    }
