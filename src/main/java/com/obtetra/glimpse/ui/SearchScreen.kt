/*
 * Shows the mail search screen, with a query field in the top bar and the results area below it.
 * Each keystroke is written straight to ui.searchQuery. Only the keyboard's search action passes
 * the query to ui.search. The body is then drawn from three MailUi values, ui.searching,
 * ui.searched and ui.searchResults, which choose between a spinner, an empty state and the result
 * list. A null query is shown and sent as an empty string.
 */
package com.obtetra.glimpse.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.ImeAction

/** Mail search: the query field in the top bar, the results below. */
@Composable
fun SearchScreen(ui: MailUi, snackbar: SnackbarHostState) {
    // The TextField sits inside the top bar's title slot. Transparent container colours let it
    // blend into the bar instead of drawing its own filled box.
    Scaffold(
        topBar = {
            TopAppBar(
                navigationIcon = { IconButton(onClick = { ui.back() }) { Icon(GI.back, "Back") } },
                title = {
                    TextField(
                        value = ui.searchQuery ?: "",
                        onValueChange = { ui.searchQuery = it },
                        modifier = Modifier.fillMaxWidth(),
                        placeholder = { Text("Search mail") },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                        keyboardActions = KeyboardActions(onSearch = { ui.search(ui.searchQuery ?: "") }),
                        colors = TextFieldDefaults.colors(
                            focusedContainerColor = Color.Transparent,
                            unfocusedContainerColor = Color.Transparent,
                        ),
                    )
                },
            )
        },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { pad ->
        Box(Modifier.padding(pad).fillMaxSize()) {
            // The order of the checks matters. While a search runs, the spinner replaces any
            // earlier results. "No results" needs ui.searched to be true, so a screen that has not
            // searched yet shows an empty list instead. For example, searching=false,
            // searched=false and no results falls through to an empty LazyColumn.
            if (ui.searching) CircularProgressIndicator(Modifier.align(Alignment.Center))
            else if (ui.searched && ui.searchResults.isEmpty()) EmptyState(GI.searchOff, "No results", null)
            else LazyColumn(Modifier.fillMaxSize()) { SwipeRowItem(ui, ui.searchResults) }
        }
    }
}
