/*
 * Draws the app's top-level UI from the MailUi state. Snack messages from the optional flow go to
 * a single SnackbarHostState, which every screen also receives. Until an account exists, only the
 * welcome screen is drawn. After that, back presses are handled here and the UI animates between
 * screens keyed on ui.screen.
 */
package com.obtetra.glimpse.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

@Composable
fun AppRoot(ui: MailUi, flow: Flow<Snack>?, onExit: () -> Unit,
            onLockToggle: (Boolean) -> Unit = {},
            onNotifPermission: () -> Unit = {}) {
    val snackbar = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()

    if (flow != null) {
        // Keyed on Unit, so collection starts once and is not restarted if a different flow is
        // passed later.
        LaunchedEffect(Unit) {
            // showSnackbar suspends until the snack is dismissed, so each snack gets its own
            // coroutine; collection keeps running and a newer snack can dismiss the current one.
            flow.collect { s ->
                scope.launch {
                    // Dismiss any snack that's still up so messages never stack.
                    snackbar.currentSnackbarData?.dismiss()
                    // Snacks with an action stay up longer than plain info messages.
                    val duration = if (s.action != null) SnackbarDuration.Long
                                   else SnackbarDuration.Short
                    val result = snackbar.showSnackbar(s.text, s.action, false, duration)
                    // onAction runs only when the user taps the action, not on timeout or
                    // dismissal.
                    if (result == SnackbarResult.ActionPerformed) s.onAction?.invoke()
                }
            }
        }
    }

    // Until the user signs in, the welcome screen is the whole app.
    if (ui.current == null) {
        WelcomeScreen(working = ui.addingAccount, onAddAccount = ui::requestAddAccount)
        // Returning here skips the BackHandler, so back presses on the welcome screen fall through
        // to the system.
        return
    }

    // Compose is closed with save=true; elsewhere, when ui.back() returns false, onExit is called.
    BackHandler {
        if (ui.screen is Screen.Compose) ui.closeCompose(save = true)
        else if (!ui.back()) onExit()
    }

    // Any target other than Inbox slides in from the right by an eighth of the width, for example
    // 100px at width 800. Returning to Inbox slides in from the left.
    AnimatedContent(
        targetState = ui.screen,
        transitionSpec = {
            val forward = targetState !is Screen.Inbox
            (fadeIn(tween(220)) +
                slideInHorizontally(tween(260)) { w -> if (forward) w / 8 else -w / 8 }
            ) togetherWith fadeOut(tween(160))
        },
        label = "screens",
    ) { screen ->
        when (screen) {
            is Screen.Inbox -> InboxScreen(ui, snackbar)
            is Screen.Thread -> ThreadScreen(ui, snackbar, screen.id)
            is Screen.Compose -> ComposeScreen(ui, snackbar)
            is Screen.Search -> SearchScreen(ui, snackbar)
            is Screen.Tracked -> TrackedScreen(ui, snackbar)
            is Screen.TrackedOne -> TrackedOneScreen(ui, snackbar)
            is Screen.Settings -> SettingsScreen(ui, snackbar, onLockToggle, onNotifPermission)
        }
    }
}
