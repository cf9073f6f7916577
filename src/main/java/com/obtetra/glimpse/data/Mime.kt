/*
 * Converts between mail data and the app's own types. It builds raw outgoing MIME messages as
 * bytes, and it reads JSON message and thread objects (payload, headers, parts, labelIds, snippet)
 * into Message, Body, Attachment and ThreadSummary values. When reading, message and summary go
 * through header, parseAddresses and labels, and body walks the part tree, decoding data with
 * unb64url. When writing, build uses formatAddress, encodeWord and wrap76 to lay out headers and
 * base64 parts. The object keeps no state, so its functions can be called in any order.
 */
package com.obtetra.glimpse.data

import java.nio.charset.Charset
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object Mime {
    fun b64url(bytes: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
    /**
     * Maps standard base64 characters to the URL-safe alphabet and drops padding, so both forms
     * decode. Invalid input throws IllegalArgumentException, which reaches body's str uncaught.
     */
    fun unb64url(s: String): ByteArray = Base64.getUrlDecoder().decode(s.replace('+', '-').replace('/', '_').trimEnd('='))

    /**
     * Only printable ASCII passes, so tab, newline and anything above 0x7e force encoding.
     */
    private fun isAscii(s: String) = s.all { it.code in 0x20..0x7e }
    /**
     * Non-ASCII text becomes a single RFC 2047 B-encoded word, for example "é" gives
     * "=?UTF-8?B?w6k=?=". Long text is not split into several words.
     */
    fun encodeWord(s: String): String =
        if (isAscii(s)) s else "=?UTF-8?B?" + Base64.getEncoder().encodeToString(s.toByteArray(Charsets.UTF_8)) + "?="

    fun formatAddress(p: Person): String =
        if (p.name.isBlank()) p.email else (if (isAscii(p.name)) "\"${p.name.replace("\"", "")}\"" else encodeWord(p.name)) + " <${p.email}>"

    /**
     * Splits on comma or semicolon only outside quotes and angle brackets. Each token is then read
     * as "name <email>" or as a bare address.
     */
    fun parseAddresses(raw: String): List<Person> {
        val out = mutableListOf<Person>()
        val toks = mutableListOf<String>()
        // depth works as an on/off flag, so a nested '<' does not stack.
        var depth = 0
        var inq = false
        val cur = StringBuilder()
        for (ch in raw) {
            when {
                ch == '"' -> { inq = !inq; cur.append(ch) }
                ch == '<' -> { depth = 1; cur.append(ch) }
                ch == '>' -> { depth = 0; cur.append(ch) }
                (ch == ',' || ch == ';') && !inq && depth == 0 -> { toks.add(cur.toString()); cur.clear() }
                else -> cur.append(ch)
            }
        }
        // Adds the text after the last separator. Empty tokens from "a,,b" or a trailing comma are
        // skipped below.
        toks.add(cur.toString())
        for (t in toks) {
            val s = t.trim(); if (s.isEmpty()) continue
            // The greedy (.*) runs to the last '<', so "\"x <y>\" z <z@q>" yields the email "z@q".
            // The name then has its quotes trimmed.
            val m = Regex("""^(.*)<([^>]*)>\s*$""").find(s)
            if (m != null) out.add(Person(m.groupValues[1].trim().trim('"', '\'').trim(), m.groupValues[2].trim()))
            else out.add(Person("", s.trim('<', '>')))
        }
        return out
    }

    fun validEmail(e: String): Boolean =
        Regex("""[A-Za-z0-9._%+'-]+@[A-Za-z0-9-]+(\.[A-Za-z0-9-]+)*\.[A-Za-z]{2,}""").matches(e.trim())

    /**
     * "&" is replaced first, otherwise the "&" in "&lt;" would be escaped again into "&amp;lt;".
     * Single quotes are left as they are.
     */
    fun escapeHtml(s: String): String = s.replace("&", "&amp;").replace("<", "&lt;")
        .replace(">", "&gt;").replace("\"", "&quot;")

    fun textToHtml(text: String): String {
        // CRLF is collapsed first so that each line break yields exactly one <br>.
        val esc = escapeHtml(text).replace("\r\n", "\n").replace("\n", "<br>")
        return "<div dir=\"auto\">$esc</div>"
    }

    fun htmlToText(html: String): String {
        var s = html
        // Drops style, script and head elements together with their content. The (?is) flags
        // ignore case and let '.' span newlines, and \1 requires the matching closing tag.
        s = s.replace(Regex("""(?is)<(style|script|head)[^>]*>.*?</\1>"""), "")
        s = s.replace(Regex("""(?i)<br\s*/?>"""), "\n")
        // Closing block tags become newlines before all remaining tags are removed.
        s = s.replace(Regex("""(?i)</(p|div|tr|li|h\d|blockquote)>"""), "\n")
        // "&amp;" is decoded last, so "&amp;lt;" ends as "&lt;" rather than "<". Other entities
        // stay as written.
        s = s.replace(Regex("<[^>]*>"), "")
            .replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">")
            .replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&")
        s = s.replace(Regex("[ \t]+\n"), "\n")
        // Runs of three or more newlines shrink to one blank line.
        s = s.replace(Regex("\n{3,}"), "\n\n")
        return s.trim()
    }

    fun newMessageId(fromEmail: String): String {
        // The host is the text after the first '@', with glimpse.local used when there is none.
        // The UUID hex keeps each id distinct.
        var host = fromEmail.substringAfter('@', "")
        if (host.isBlank()) host = "glimpse.local"
        return "<glimpse." + UUID.randomUUID().toString().replace("-", "") + "@" + host + ">"
    }

    // Strip open-tracking pixels and any image that loads from the tracked image host.
    fun stripTrackers(html: String): String = html.replace(
        Regex("""<img\b[^>]*(?:data-mt=["']?1|img\.mailtrack\.example/i/[A-Za-z0-9]{8,20}\.gif)[^>]*>""", RegexOption.IGNORE_CASE),
        "",
    )

    /**
     * Base64 is cut into 76-character lines joined by CRLF, the MIME line limit. The last line may
     * be shorter.
     */
    private fun wrap76(s: String): String = s.chunked(76).joinToString("\r\n")

    /** Build an RFC-2822 multipart/alternative message (text+html), optionally with attachments
     *  and In-Reply-To/References. Returned as raw bytes. */
    fun build(
        from: Person,
        to: List<Person>,
        cc: List<Person>,
        bcc: List<Person>,
        subject: String,
        text: String,
        html: String,
        attachments: List<Part> = emptyList(),
        inReplyTo: String = "",
        references: String = "",
        date: Date = Date(),
        boundarySeed: String = UUID.randomUUID().toString().replace("-", ""),
        messageId: String = "",
    ): ByteArray {
        // Both boundaries share one seed, but the outer one is prefixed "mix_" so its delimiter
        // lines differ from the inner "--seed" lines.
        val boundary = boundarySeed
        val outer = "mix_$boundarySeed"
        // The h helper skips blank values, so an empty Cc, Bcc, Message-ID, In-Reply-To or
        // References produces no header line.
        val h = StringBuilder()
        h.h("From", formatAddress(from))
        h.h("To", to.joinToString(", ") { formatAddress(it) })
        h.h("Cc", cc.joinToString(", ") { formatAddress(it) })
        h.h("Bcc", bcc.joinToString(", ") { formatAddress(it) })
        h.h("Subject", encodeWord(subject))
        // Locale.US keeps day and month names in English. Z gives a numeric offset such as +0200
        // for the default time zone.
        h.h("Date", SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US).format(date))
        h.h("Message-ID", messageId)
        h.h("In-Reply-To", inReplyTo)
        h.h("References", references)
        h.h("MIME-Version", "1.0")

        val body = StringBuilder()
        // The plain part comes before the HTML part because a multipart/alternative reader prefers
        // the last part it supports.
        body.append("--$boundary\r\nContent-Type: text/plain; charset=UTF-8\r\nContent-Transfer-Encoding: base64\r\n\r\n")
        body.append(wrap76(Base64.getEncoder().encodeToString(text.toByteArray(Charsets.UTF_8)))).append("\r\n")
        body.append("--$boundary\r\nContent-Type: text/html; charset=UTF-8\r\nContent-Transfer-Encoding: base64\r\n\r\n")
        body.append(wrap76(Base64.getEncoder().encodeToString(html.toByteArray(Charsets.UTF_8)))).append("\r\n")
        body.append("--$boundary--\r\n")

        // Without attachments the alternative body is the whole message. With attachments it
        // becomes the first part of a multipart/mixed message.
        if (attachments.isEmpty()) {
            h.h("Content-Type", "multipart/alternative; boundary=\"$boundary\"")
            // The empty line ends the header block.
            h.append("\r\n").append(body)
        } else {
            h.h("Content-Type", "multipart/mixed; boundary=\"$outer\"")
            h.append("\r\n--$outer\r\nContent-Type: multipart/alternative; boundary=\"$boundary\"\r\n\r\n")
                .append(body)
            for (a in attachments) {
                // Quotes are stripped so the name cannot close the quoted parameter early.
                val fn = encodeWord(a.name).replace("\"", "")
                val mime = a.mime.ifBlank { "application/octet-stream" }
                h.append("--$outer\r\nContent-Type: $mime; name=\"$fn\"\r\n")
                    .append("Content-Disposition: attachment; filename=\"$fn\"\r\nContent-Transfer-Encoding: base64\r\n\r\n")
                h.append(wrap76(Base64.getEncoder().encodeToString(a.bytes))).append("\r\n")
            }
            h.append("--$outer--\r\n")
        }
        return h.toString().toByteArray(Charsets.UTF_8)
    }
    /**
     * A part to attach: the file name, its MIME type (blank becomes application/octet-stream) and
     * the raw bytes.
     */
    data class Part(val name: String, val mime: String, val bytes: ByteArray)

    private fun StringBuilder.h(name: String, value: String) {
        if (value.isNotBlank()) append(name).append(": ").append(value).append("\r\n")
    }

     /**
      * Returns the value of the first header whose name matches ignoring case. It returns "" for a
      * null payload, a missing headers array or no match.
      */
     fun header(payload: JSONObject?, name: String): String {
        val hs = payload?.optJSONArray("headers") ?: return ""
        for (i in 0 until hs.length()) {
            val o = hs.optJSONObject(i) ?: continue
            if (o.optString("name").equals(name, ignoreCase = true)) return o.optString("value")
        }
        return ""
    }

    /**
     * Holds the results of body, where html or text is "" if no such part was found.
     */
    class Body(val html: String, val text: String, val attachments: List<Attachment>)

    /**
     * Walks the payload parts depth-first in document order, collecting attachments and the first
     * usable HTML and plain-text bodies.
     */
    fun body(messageId: String, payload: JSONObject?): Body {
        var html = ""; var text = ""
        val atts = mutableListOf<Attachment>()
        fun charsetOf(part: JSONObject): Charset {
            val ct = header(part, "Content-Type")
            // Reads the charset from the part's own Content-Type. If it is missing or unsupported,
            // UTF-8 is used.
            val m = Regex("""(?i)charset="?([A-Za-z0-9_\-]+)""").find(ct)
            return try { if (m != null) Charset.forName(m.groupValues[1]) else Charsets.UTF_8 } catch (_: Exception) { Charsets.UTF_8 }
        }
        fun str(part: JSONObject?, owner: JSONObject): String {
            val data = part?.optString("data").orEmpty()
            // Decodes only inline "data". A body held behind an attachmentId therefore gives "".
            return if (data.isEmpty()) "" else String(unb64url(data), charsetOf(owner))
        }
        fun walk(p: JSONObject) {
            val mime = p.optString("mimeType").lowercase()
            val body = p.optJSONObject("body")
            val filename = p.optString("filename")
            val attId = body?.optString("attachmentId").orEmpty()
            val cid = header(p, "Content-ID").trim('<', '>')
            val disp = header(p, "Content-Disposition").lowercase()
            when {
                // A part counts as an attachment only if it has an attachmentId plus a file name
                // or Content-ID. It is inline when it has a Content-ID and its disposition does
                // not start with "attachment".
                attId.isNotEmpty() && (filename.isNotEmpty() || cid.isNotEmpty()) ->
                    atts.add(Attachment(messageId, attId,
                        filename.ifEmpty { "image" }, mime, body?.optLong("size") ?: 0L,
                        cid, cid.isNotEmpty() && !disp.startsWith("attachment")))
                // Only the first HTML and first plain-text part without a file name are kept, and
                // later ones are ignored.
                mime == "text/html" && html.isEmpty() && filename.isEmpty() -> html = str(body, p)
                mime == "text/plain" && text.isEmpty() && filename.isEmpty() -> text = str(body, p)
            }
            // Children are visited even after a match, so nested parts are still reached.
            val arr = p.optJSONArray("parts") ?: return
            for (i in 0 until arr.length()) arr.optJSONObject(i)?.let { walk(it) }
        }
        if (payload != null) walk(payload)
        return Body(html, text, atts)
    }

    fun labels(o: JSONObject): List<String> {
        // A missing labelIds array yields an empty list.
        val f = o.optJSONArray("labelIds") ?: JSONArray()
        return (0 until f.length()).map { f.optString(it) }
    }

    fun message(o: JSONObject): Message {
        val pl = o.optJSONObject("payload")
        val id = o.optString("id")
        val bd = body(id, pl)
        // The first parsed From address is used, or an empty Person when none parses. A missing or
        // non-numeric internalDate becomes 0 below.
        val fromPerson = parseAddresses(header(pl, "From")).firstOrNull() ?: Person("", "")
        return Message(
            id,
            o.optString("threadId"),
            fromPerson,
            parseAddresses(header(pl, "To")),
            parseAddresses(header(pl, "Cc")),
            parseAddresses(header(pl, "Bcc")),
            parseAddresses(header(pl, "Reply-To")),
            header(pl, "Subject"),
            o.optString("internalDate").toLongOrNull() ?: 0L,
            unescapeSnippet(o.optString("snippet")),
            bd.html, bd.text,
            bd.attachments,
            labels(o),
            header(pl, "Message-ID").ifEmpty { header(pl, "Message-Id") },
            header(pl, "References"),
            header(pl, "In-Reply-To"),
        )
    }

    /**
     * "&amp;" is decoded last so a double-escaped entity stays singly escaped.
     */
    fun unescapeSnippet(s: String): String = s
        .replace("&#39;", "'").replace("&quot;", "\"")
        .replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&")

    /**
     * Returns null if there is no messages array or it is empty. The subject comes from the first
     * message, falling back to the last one.
     */
    fun summary(t: JSONObject, me: Set<String>): ThreadSummary? {
        val msgs = t.optJSONArray("messages") ?: return null
        if (msgs.length() == 0) return null
        val list = (0 until msgs.length()).mapNotNull { msgs.optJSONObject(it) }
        val last = list.last()
        // Holds the union of labels from all messages, in first-seen order.
        val threadLabels = linkedSetOf<String>().also { acc -> for (m in list) acc.addAll(labels(m)) }
        val subject = header(list.first().optJSONObject("payload"), "Subject")
            .ifBlank { header(last.optJSONObject("payload"), "Subject") }
        // Per-sender label, in order, de-duplicated by address; all drafts share one fixed entry.
        val senders = LinkedHashMap<String, String>()
        // Each flag is set if any message has it. hasAttachment checks only whether the top-level
        // mimeType is multipart/mixed.
        var unread = false; var starred = false; var hasAttachment = false
        for (m in list) {
            val labels = labels(m)
            if ("UNREAD" in labels) unread = true
            if ("STARRED" in labels) starred = true
            val payload = m.optJSONObject("payload")
            if (payload?.optString("mimeType")?.lowercase() == "multipart/mixed") hasAttachment = true
            // A message with no parseable From is left out of the sender list, but its labels
            // still set the flags above.
            val from = parseAddresses(header(payload, "From")).firstOrNull() ?: continue
            val key = from.email.lowercase()
            val label = when {
                key in me -> "me"
                list.size > 1 -> from.name.ifBlank { from.email.substringBefore('@') }.split(' ').first()
                else -> from.name.ifBlank { from.email }
            }
            // Removing and then re-adding a key moves a repeat sender to the end, so senders A, B,
            // A become B, A.
            if ("DRAFT" in labels) senders["#draft"] = "Draft" else { senders.remove(key); senders[key] = label }
        }
        val names = senders.values.toList()
        // Up to three names are joined. For more, [A, B, C, D] gives "A .. C, D".
        val participants = when {
            names.isEmpty() -> ""
            names.size <= 3 -> names.joinToString(", ")
            else -> "${names.first()} .. ${names.takeLast(2).joinToString(", ")}"
        }
        val lastFrom = parseAddresses(header(last.optJSONObject("payload"), "From")).firstOrNull()
        // The message count leaves out drafts. The "from me" flag compares the lowercased address
        // of the last sender with me.
        return ThreadSummary(
            t.optString("id"),
            subject,
            unescapeSnippet(last.optString("snippet")),
            participants,
            lastFrom?.email ?: "",
            last.optString("internalDate").toLongOrNull() ?: 0L,
            unread,
            starred,
            "IMPORTANT" in threadLabels,
            hasAttachment,
            list.count { "DRAFT" !in labels(it) },
            threadLabels.toList(),
            last.optString("id"),
            list.map { it.optString("id") },
            (lastFrom?.email?.lowercase() ?: "") in me,
            list.any { "DRAFT" in labels(it) },
        )
    }

    fun replySubject(s: String): String {
        val t = s.trim()
        // A trimmed subject that already starts with "re:" in any case is kept. So "RE: x" stays
        // as it is, while "Fw: x" becomes "Re: Fw: x".
        return if (Regex("^re:", RegexOption.IGNORE_CASE).containsMatchIn(t)) t else "Re: " + t
    }
    fun forwardSubject(s: String): String {
        val t = s.trim()
        // "Fw:" and "Fwd:" in any case are kept as they are. Any other subject gets "Fwd: "
        // prepended.
        return if (Regex("^(fwd?|fw):", RegexOption.IGNORE_CASE).containsMatchIn(t)) t else "Fwd: " + t
    }
}
