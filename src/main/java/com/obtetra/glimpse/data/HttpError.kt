package com.obtetra.glimpse.data

import java.io.IOException

/**
 * A request came back with an error code. The full [body] is kept; the
 * message carries only its first 300 characters.
 */
class HttpError(
    val code: Int,
    val body: String,
) : IOException("HTTP $code: ${body.take(300)}")
