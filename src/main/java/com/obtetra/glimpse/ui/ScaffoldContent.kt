/*
 * Builds the mail screen's scaffold from separate content classes for the top bar, snackbar host,
 * button and body. The list state is created here and shared, so the body scrolls it and the
 * button reads atTop from it.
 */
package com.obtetra.glimpse.ui

import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.DrawerState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope

/** Scaffold subtree; owns the list state and the `atTop` flag. */
internal class ScaffoldContent(
    private val ui: MailUi,
    private val scope: CoroutineScope,
    private val drawer: DrawerState,
    private val showSwitcher: MutableState<Boolean>,
    private val snackbar: SnackbarHostState,
) {
    @Composable operator fun invoke() {
        val list = rememberLazyListState()
        // With derivedStateOf, readers recompose only when the result flips, not on every scroll.
        // Moving from index 3 to 5 changes nothing, while moving from 1 to 0 turns atTop true.
        val atTop by remember { derivedStateOf { list.firstVisibleItemIndex == 0 } }
        Scaffold(
            topBar = { TopBarContent(ui, scope, drawer, showSwitcher) },
            snackbarHost = { SnackbarContent(snackbar) },
            floatingActionButton = { FabContent(ui, atTop) },
            containerColor = MaterialTheme.colorScheme.background,
        ) { pad -> PaddingContent(ui, list)(pad) }
    }
}
