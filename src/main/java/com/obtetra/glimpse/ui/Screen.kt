package com.obtetra.glimpse.ui

/**
 * Thread and TrackedOne are data classes, so two screens are equal when their ids match.
 */
sealed class Screen {
    object Inbox : Screen()
    object Compose : Screen()
    data class Thread(val id: String) : Screen()       // a single conversation
    object Tracked : Screen()                          // tracked list
    data class TrackedOne(val id: String) : Screen()   // a single tracked conversation
    object Settings : Screen()
    object Search : Screen()
}
