/*
 * Immutable summary of one thread: text for display, status flags, message count and label ids.
 * Callers may omit the last three fields, leaving an empty messageIds list and both lastFromMe and
 * isDraft false.
 */
package com.obtetra.glimpse.data

data class ThreadSummary(
    val id: String,
    val subject: String,
    val snippet: String,
    val participants: String,
    val fromEmail: String,
    val date: Long,
    val unread: Boolean,
    val starred: Boolean,
    val important: Boolean,
    val hasAttachment: Boolean,
    val count: Int,
    val labelIds: List<String>,
    val lastMessageId: String,
    val messageIds: List<String> = emptyList(),
    // Is the latest message from me?
    val lastFromMe: Boolean = false,
    val isDraft: Boolean = false,
)
