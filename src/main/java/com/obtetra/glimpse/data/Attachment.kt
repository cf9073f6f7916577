/*
 * Describes one message attachment, with an optional inline content id and flag.
 */
package com.obtetra.glimpse.data

data class Attachment(
    val messageId: String,
    val attachmentId: String,
    val filename: String,
    val mimeType: String,
    val size: Long,
    val contentId: String = "",
    val inline: Boolean = false
)
