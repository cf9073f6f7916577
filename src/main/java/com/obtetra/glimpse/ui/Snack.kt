package com.obtetra.glimpse.ui

/** A snackbar message with an optional action label and callback. */
data class Snack(val text: String, val action: String? = null, val onAction: (() -> Unit)? = null)
