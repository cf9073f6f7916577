/*
 * Immutable value holding one open event as a Long and five strings.
 */
package com.obtetra.glimpse.data

data class OpenEvent(
    val t: Long,
    val where: String,
    val device: String,
    val via: String,
    val kind: String,
    val why: String
)
