package com.obtetra.glimpse.data

/**
 * One compose session.
 *
 * [isEmpty] tells whether the draft holds nothing worth keeping.
 */
data class Draft(
    val mode: Mode = Mode.NEW,
    val from: String = "",
    val to: String = "",
    val cc: String = "",
    val bcc: String = "",
    val subject: String = "",
    val body: String = "",
    /** The quoted block, kept apart from the body. */
    val quotedHtml: String = "",
    val threadId: String? = null,
    val inReplyTo: String = "",
    val references: String = "",
    val attachments: List<LocalFile> = emptyList(),
    /** Files taken over from the message being forwarded. */
    val forwarded: List<Attachment> = emptyList(),
    val track: Boolean = true,
    val draftId: String? = null,
    val showCc: Boolean = false,
) {
    /**
     * Only fields the user types or attaches count. A reply or forward holding just quotedHtml,
     * forwarded files, a thread or a draftId is still empty.
     */
    fun isEmpty(): Boolean =
        to.isBlank() && cc.isBlank() && bcc.isBlank() &&
            subject.isBlank() && body.isBlank() && attachments.isEmpty()

    enum class Mode { NEW, REPLY, REPLY_ALL, FORWARD, EDIT_DRAFT }
}
