/*
 * Chooses what fills the refresh area from the loading, error and threads fields of ui, checked in
 * that order. The full-screen spinner and error view appear only while no threads are held. A
 * reload or failure with threads already present therefore keeps the list on screen.
 */
package com.obtetra.glimpse.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Pull-to-refresh body: a spinner, the error view or the thread list.
 *  The list state is shared with ScaffoldContent. */
internal class PullToRefreshContent(private val ui: MailUi, private val list: LazyListState) {
    @Composable operator fun invoke(pt: BoxScope) {
        if (ui.loading && ui.threads.isEmpty()) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
        } else if (ui.error != null && ui.threads.isEmpty()) {
            LazyColumn(Modifier.fillMaxSize()) {
                item { ErrorStateItem(ui) }
            }
        } else {
            // The 96 dp bottom padding lets the last row scroll above content that overlaps the
            // list's bottom, such as the scaffold's floating action button.
            LazyColumn(Modifier.fillMaxSize(), state = list, contentPadding = PaddingValues(bottom = 96.dp)) {
                // The header is always index 0, so ScaffoldContent's atTop stays true while the
                // header is the first visible item.
                item(key = "hdr") { FilterHeader(ui) }

                // Within this branch, an empty thread list already implies that loading is false
                // and error is null, because the earlier branches take those cases.
                if (ui.threads.isEmpty() && !ui.loading) {
                    item(key = "empty") {
                        Box(Modifier.fillMaxWidth().padding(48.dp), contentAlignment = Alignment.Center) {
                            EmptyFolderItem(ui)
                        }
                    }
                }

                // Keying by thread id lets each row's remembered state follow its thread as the
                // list changes. Ids must be unique, since LazyColumn throws on duplicate keys.
                items(ui.threads, key = { it.id }) { t -> SwipeRow(ui, t) }

                if (ui.hasMore) {
                    item(key = "more") { LoadMoreItem(ui) }
                }
            }
        }
    }
}
