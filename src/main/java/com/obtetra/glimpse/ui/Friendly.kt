/*
 * Maps a throwable to short user-facing text: network failures read as "No connection", auth
 * errors show their own message, HTTP errors are chosen by status code, and anything else uses its
 * message or a generic line.
 */
package com.obtetra.glimpse.ui

import com.obtetra.glimpse.data.HttpError

import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

/** Turns an error into a short message the user can read. */
fun friendly(e: Throwable): String = when (e) {
    is UnknownHostException,
    is SocketTimeoutException,
    is ConnectException -> "No connection"
    // AuthException carries user-facing copy — show it verbatim.
    is AuthException -> e.message ?: "Google sign-in is needed"
    is HttpError -> when (e.code) {
        401 -> "Google sign-in expired — tap to sign in again"
        // A 403 whose body contains "insufficient" in any case asks for Gmail permission; any
        // other 403 gets the generic refusal.
        403 -> if (e.body.contains("insufficient", ignoreCase = true))
            "Glimpse needs permission for Gmail — tap to allow"
        else "Google refused this (403)"
        404 -> "Not found (it may have been deleted)"
        429 -> "Gmail is busy — try again in a moment"
        else -> "Gmail error ${e.code}"
    }
    else -> e.message ?: "Something went wrong"
}
