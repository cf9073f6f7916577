/*
 * Immutable value holding a thread's id, subject, messages and label ids.
 */
package com.obtetra.glimpse.data

data class ThreadDetail(
    val id: String,
    val subject: String,
    val messages: List<Message>,
    val labelIds: List<String>,
)
