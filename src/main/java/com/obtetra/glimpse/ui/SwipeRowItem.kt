/*
 * Adds one SwipeRow list item per thread summary, in list order, each sharing the same MailUi.
 */
package com.obtetra.glimpse.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import com.obtetra.glimpse.data.ThreadSummary

internal fun LazyListScope.SwipeRowItem(ui: MailUi, threads: List<ThreadSummary>) {
    items(threads) { s ->
        SwipeRow(ui, s)
    }
}
