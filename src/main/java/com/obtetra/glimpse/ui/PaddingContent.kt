/*
 * Wraps the mail body in a pull-to-refresh box placed inside the scaffold's content padding. The
 * indicator follows ui.refreshing, and the body is handed to PullToRefreshContent along with the
 * shared list state.
 */
package com.obtetra.glimpse.ui

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.Modifier

internal class PaddingContent(private val ui: MailUi, private val list: LazyListState) {
    @Composable operator fun invoke(pad: PaddingValues) {
        // Keyed on ui, so one lambda is kept across recompositions and rebuilt only when a
        // different ui is passed.
        val onRefresh: () -> Unit = remember(ui) { { ui.loadFolder(true) } }
        PullToRefreshBox(
            isRefreshing = ui.refreshing,
            onRefresh = onRefresh,
            modifier = Modifier.padding(pad).fillMaxSize(),
        ) { PullToRefreshContent(ui, list)(this) }
    }
}
