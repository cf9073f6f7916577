package com.obtetra.glimpse.data

/** One message of a thread, as Mime.message reads it from Gmail's full format. */
data class Message(
    val id: String,
    val threadId: String,
    val from: Person,
    val to: List<Person>,
    val cc: List<Person>,
    val bcc: List<Person>,
    val replyTo: List<Person>,
    val subject: String,
    val date: Long,
    val snippet: String,
    val html: String,
    val text: String,
    val attachments: List<Attachment>,
    val labelIds: List<String>,
    /** The Message-ID header, for In-Reply-To and References. */
    val messageId: String,
    val references: String,
    val inReplyTo: String,
)
