/*
 * Shows a centered spinner row at the end of a lazy list and asks MailUi for the next page while
 * it is composed. Because the effect is keyed on the thread count, each page that grows the list
 * while the spinner stays visible triggers another loadMore call.
 */
package com.obtetra.glimpse.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.LoadMoreItem(ui: MailUi) {
    // Requests the next page when this spinner enters composition or the thread count changes.
    LaunchedEffect(ui.threads.size) { ui.loadMore() }
    // The full-width box with 20dp padding centers the 28dp spinner in its row.
    Box(Modifier.fillMaxWidth().padding(20.dp), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(modifier = Modifier.size(28.dp), strokeWidth = 3.dp)
    }
}
