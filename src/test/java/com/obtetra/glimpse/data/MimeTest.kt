/*
 * Checks the pure mail helpers in Mime on fixed inputs: address parsing and validation, reply and
 * forward subjects, conversion between HTML and text, removing the tracker's pixel, and building a
 * thread summary from Gmail's metadata JSON. None of these tests touch the network or Android UI;
 * `msg` builds message JSON in the shape of Gmail's metadata format so that `summary` can be
 * traced on known data.
 */
package com.obtetra.glimpse.data

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The mail rules the app rests on: addresses, subjects, thread summaries, HTML and trackers. */
class MimeTest {
    @Test fun parseAddressesKeepsQuotedNamesWithCommas() {
        // Commas and semicolons both separate entries, except inside quotes; a bare address gets
        // an empty name.
        val p = Mime.parseAddresses("\"Doe, Jane\" <jane@z.io>, bob@y.org; Ann Lee <ann@x.com>")
        assertEquals(listOf(Person("Doe, Jane", "jane@z.io"), Person("", "bob@y.org"), Person("Ann Lee", "ann@x.com")), p)
    }

    @Test fun validEmail() {
        // Surrounding spaces are ignored, and a plus sign and subdomains are accepted.
        assertTrue(Mime.validEmail(" ann.lee+x@mail.example.com "))
        // Rejected in turn: no @, an empty local part, a domain with no dot, a space in the local
        // part.
        listOf("ann", "@x.com", "ann@x", "a b@x.com").forEach { assertFalse(it, Mime.validEmail(it)) }
    }

    @Test fun replyAndForwardSubjectsAddOnePrefix() {
        // The subject is trimmed before the prefix is added.
        assertEquals("Re: Lunch", Mime.replySubject(" Lunch "))
        // An existing reply prefix is kept as written, with its case.
        assertEquals("RE: Lunch", Mime.replySubject("RE: Lunch"))
        assertEquals("Fwd: Lunch", Mime.forwardSubject("Lunch"))
        assertEquals("FW: Lunch", Mime.forwardSubject("FW: Lunch"))
        // A forward prefix does not count as a reply prefix, so a reply still adds "Re: ".
        assertEquals("Re: Fwd: Lunch", Mime.replySubject("Fwd: Lunch"))
    }

    @Test fun htmlAndTextConvertBothWays() {
        // Special characters are escaped first, then newlines become <br>, inside a div with
        // dir="auto".
        assertEquals("<div dir=\"auto\">a &lt;b&gt; &amp; c<br>d</div>", Mime.textToHtml("a <b> & c\nd"))
        // Entities are decoded, <br> becomes one newline, and the gap between blocks collapses to
        // a single blank line.
        assertEquals("Hi\nthere & <you>\n\nbye", Mime.htmlToText("<p>Hi<br>there &amp; &lt;you&gt;</p>\n\n\n<div>bye</div>"))
        assertEquals("a<b>c", Mime.unescapeSnippet("a&lt;b&gt;c"))
    }

    @Test fun stripTrackersRemovesTheTrackersPixelOnly() {
        val html = "<p>x</p><img src=\"https://${Tracker.PIXEL_HOST}/i/abcdEFGH1234.gif\"><img src=\"https://cdn.example/logo.png\">"
        // Only the image served from the tracker's pixel host is removed; other images stay.
        assertEquals("<p>x</p><img src=\"https://cdn.example/logo.png\">", Mime.stripTrackers(html))
    }

    /**
     * internalDate is a string and the snippet holds an HTML entity, as Gmail sends them.
     */
    private fun msg(id: String, from: String, labels: List<String>, date: Long) = JSONObject().put("id", id)
        .put("labelIds", JSONArray(labels)).put("internalDate", date.toString()).put("snippet", "see &amp; reply")
        .put("payload", JSONObject().put("mimeType", "multipart/alternative").put("headers", JSONArray()
            .put(JSONObject().put("name", "From").put("value", from))
            .put(JSONObject().put("name", "Subject").put("value", "Plans"))))

    @Test fun summaryOfAMetadataThread() {
        val t = JSONObject().put("id", "t1").put("messages", JSONArray()
            .put(msg("m1", "Bob Ito <bob@example.com>", listOf("INBOX"), 1))
            .put(msg("m2", "Alice <alice@example.com>", listOf("SENT"), 2))
            .put(msg("m3", "Carol Diaz <carol@example.org>", listOf("INBOX", "UNREAD"), 3))
            .put(msg("m4", "Alice <alice@example.com>", listOf("DRAFT"), 4)))
        val s = Mime.summary(t, setOf("alice@example.com"))!!
        assertEquals("t1", s.id)
        // Names come from the first and the latest senders who are not Alice, and the draft adds
        // ", Draft".
        assertEquals("Bob .. Carol, Draft", s.participants)
        // Unread comes from m3, the draft flag from m4, and lastFromMe holds because m4 is from
        // Alice.
        assertTrue(s.unread && s.isDraft && s.lastFromMe)
        // The count is 3 although four messages are listed, so the draft is not counted.
        assertEquals(3, s.count)
        assertEquals(listOf("m1", "m2", "m3", "m4"), s.messageIds)
        assertEquals("m4", s.lastMessageId)
        // The snippet is unescaped, so &amp; becomes &.
        assertEquals("see & reply", s.snippet)
    }
}
