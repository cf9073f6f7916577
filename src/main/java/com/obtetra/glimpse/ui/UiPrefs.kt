/*
 * Holds the interface preferences as Compose snapshot state, so any composable that reads a
 * property recomposes when that property is assigned. Constructor arguments only seed the initial
 * values.
 */
package com.obtetra.glimpse.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Observable UI preferences shared by the composables. */
class UiPrefs(
    trackByDefault: Boolean = true,
    notifyOpens: Boolean = true,
    notifyMail: Boolean = false,
    lockOn: Boolean = true,
    theme: Int = 0,
    swipeRight: String = "archive",
    swipeLeft: String = "delete",
    density: Int = 0
) {
    var trackByDefault by mutableStateOf(trackByDefault)
    var notifyOpens by mutableStateOf(notifyOpens)
    var notifyMail by mutableStateOf(notifyMail)
    var lockOn by mutableStateOf(lockOn)
    /** 0 system, 1 light, 2 dark */
    var theme by mutableStateOf(theme)
    /**
     * The swipe actions are free-form strings, and the density is a plain Int. Neither is checked
     * against any allowed set here.
     */
    var swipeRight by mutableStateOf(swipeRight)
    var swipeLeft by mutableStateOf(swipeLeft)
    var density by mutableStateOf(density)
}
