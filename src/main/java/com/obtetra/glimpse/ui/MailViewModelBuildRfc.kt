package com.obtetra.glimpse.ui

import android.net.Uri

import com.obtetra.glimpse.data.Draft
import com.obtetra.glimpse.data.Gmail
import com.obtetra.glimpse.data.Mime

import java.util.Date

/** Builds the RFC 2822 bytes for a draft: attachments (local picks read from
 *  the device, forwarded ones pulled again from Gmail), the to/cc/bcc/sender
 *  headers, the HTML body and a plain-text body with the quoted mail as
 *  "> " lines. */
internal suspend fun buildRfc(
    draft: Draft,
    model: MailViewModel,
    gmail: Gmail,
    trackHtml: String,
    date: Date,
    seed: String,
    messageId: String,
): ByteArray {
    // Local picks whose stream cannot be opened are dropped by mapNotNull; forwarded attachments
    // are downloaded again on every build.
    val parts = draft.attachments.mapNotNull { a ->
        model.app.contentResolver.openInputStream(Uri.parse(a.uri))
            ?.use { it.readBytes() }?.let { Mime.Part(a.name, a.mime, it) }
    } + draft.forwarded.map { fa ->
        Mime.Part(fa.filename, fa.mimeType, gmail.attachment(fa.messageId, fa.attachmentId))
    }
    // Trackers inside the quoted HTML are stripped; our own trackHtml is appended.
    val quotedHtml = Mime.stripTrackers(draft.quotedHtml)
    // The quoted part is joined with "<br>" only when non-blank, so an empty quote adds nothing
    // but trackHtml.
    val html = Mime.textToHtml(draft.body) +
        (if (quotedHtml.isBlank()) "" else "<br>" + quotedHtml) + trackHtml
    // The text quote reads the unstripped quotedHtml; each line gets "> ", e.g. "a\nb" becomes ">
    // a\n> b".
    val quote = if (draft.quotedHtml.isBlank()) ""
        else "\n\n" + Mime.htmlToText(draft.quotedHtml)
            .lines().joinToString("\n") { "> $it" }
    // seed serves as the MIME boundary seed, messageId as the Message-ID header.
    return Mime.build(
        from = model.personOf(draft.from),
        to = Mime.parseAddresses(draft.to),
        cc = Mime.parseAddresses(draft.cc),
        bcc = Mime.parseAddresses(draft.bcc),
        subject = draft.subject,
        text = draft.body + quote,
        html = html,
        attachments = parts,
        inReplyTo = draft.inReplyTo,
        references = draft.references,
        date = date,
        boundarySeed = seed,
        messageId = messageId,
    )
}
