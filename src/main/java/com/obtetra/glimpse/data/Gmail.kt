/*
 * Wraps the Gmail REST API over HTTP and turns its JSON into Label, ThreadSummary, ThreadDetail,
 * Message and SendAs values, with Mime doing the message parsing. Every request goes through raw,
 * which attaches a bearer token, retries once after a 401 and throws HttpError for any other
 * status outside 200..299. get and post parse reply bodies as JSON. send, insert and saveDraft
 * upload a whole RFC 822 message by pairing a metadata JSON part with the raw bytes in a
 * multipart/related body built by multipart.
 */
package com.obtetra.glimpse.data

import java.net.URLEncoder
import java.util.UUID

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

/**
 * token is asked for a bearer value before each request and again after a 401; onUnauthorized
 * receives the token that was rejected.
 */
class Gmail(
    private val token: suspend () -> String,
    private val onUnauthorized: suspend (failed: String) -> Unit,
) {
    /**
     * Runs on the IO dispatcher. A content type is sent only when there is a body, so body-less
     * GETs and DELETEs carry none.
     */
    private suspend fun raw(
        url: String, method: String = "GET",
        body: ByteArray? = null, type: String = "application/json",
    ): Net.Resp = withContext(Dispatchers.IO) {
        var t = token()
        var r = Net.call(url, method,
            mapOf("Authorization" to "Bearer $t"), body, if (body != null) type else null)
        // The rejected token is reported before token() is called again, and the request is
        // repeated exactly once; if the retry also fails, its status is what reaches HttpError.
        if (r.code == 401) {
            onUnauthorized(t)
            t = token()
            r = Net.call(url, method,
                mapOf("Authorization" to "Bearer $t"), body, if (body != null) type else null)
        }
        if (r.code !in 200..299) throw HttpError(r.code, r.text)
        r
    }

    /**
     * A blank reply becomes {}, so an empty success body parses to an empty object instead of
     * failing.
     */
    private suspend fun get(url: String): JSONObject =
        JSONObject(raw(url).text.ifBlank { "{}" })

    private suspend fun post(url: String, o: JSONObject): JSONObject =
        JSONObject(raw(url, "POST", o.toString().toByteArray()).text.ifBlank { "{}" })

    companion object {
        const val API = "https://gmail.googleapis.com/gmail/v1/users/me"
        const val UPLOAD = "https://gmail.googleapis.com/upload/gmail/v1/users/me"
        // URLEncoder uses form encoding, so a space becomes + rather than %20; it is applied both
        // to path segments and to query values.
        fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")
    }

    // MARK: profile
    suspend fun profile() = get("$API/profile")
    suspend fun userInfo() = get("https://www.googleapis.com/oauth2/v3/userinfo")

    // MARK: labels
    suspend fun labels(): List<Label> {
        // A missing labels array gives an empty list and null entries are dropped. type is
        // lowercased, so SYSTEM becomes system, and color is null when the label has no color
        // object.
        val arr = get("$API/labels").optJSONArray("labels") ?: JSONArray()
        return (0 until arr.length()).map { arr.optJSONObject(it) }
            .filterNotNull().map { o ->
                Label(o.optString("id"), o.optString("name"),
                    o.optString("type").lowercase(),
                    color = o.optJSONObject("color")?.optString("backgroundColor"))
            }
    }

    /**
     * optInt yields 0 for counts the reply leaves out.
     */
    suspend fun label(id: String): Label {
        val o = get("$API/labels/${enc(id)}")
        return Label(o.optString("id"), o.optString("name"),
            o.optString("type").lowercase(),
            o.optInt("threadsUnread"), o.optInt("threadsTotal"))
    }

    // MARK: threads
    class Page(val threads: List<ThreadSummary>, val next: String?)

    /**
     * Lists one page of thread ids, then fetches each thread's metadata concurrently and builds
     * its summary with Mime.summary, passing me through.
     */
    suspend fun threads(
        labelId: String?, query: String?, pageToken: String?,
        me: Set<String>, max: Int = 25,
    ): Page = coroutineScope {
        val url = buildString {
            append("$API/threads?maxResults=$max")
            if (!labelId.isNullOrEmpty()) append("&labelIds=${enc(labelId)}")
            if (!query.isNullOrBlank()) append("&q=${enc(query)}")
            if (!pageToken.isNullOrEmpty()) append("&pageToken=${enc(pageToken)}")
            // Spam and Trash views include themselves in the listing.
            if (labelId == "SPAM" || labelId == "TRASH") append("&includeSpamTrash=true")
        }
        val obj = get(url)
        val stubs = (obj.optJSONArray("threads") ?: JSONArray()).let { arr ->
            (0 until arr.length()).map { arr.getJSONObject(it).optString("id") }
        }
        /**
         * At most 8 metadata requests run at once; with the default max of 25, 8 start and the
         * other 17 wait for a permit.
         */
        val sem = Semaphore(8)
        /**
         * awaitAll returns results in the order of stubs, so summaries keep the listing order,
         * minus any skipped threads.
         */
        val summaries = stubs.map { id ->
            async {
                sem.withPermit {
                    // Threads that vanished in the meantime (404) are skipped.
                    try { Mime.summary(threadMeta(id), me) } catch (e: HttpError) {
                        // Any other HttpError escapes its async and, inside coroutineScope,
                        // cancels the sibling fetches and fails the whole page.
                        if (e.code != 404) throw e
                        null
                    }
                }
            }
        }.awaitAll().filterNotNull()
        /**
         * An absent or empty nextPageToken becomes null, which marks the last page.
         */
        Page(summaries, obj.optString("nextPageToken").ifEmpty { null })
    }

    /**
     * format=metadata returns only the From, Subject, To and Date headers named here.
     */
    suspend fun threadMeta(id: String): JSONObject = get(
        "$API/threads/${enc(id)}?format=metadata" +
        "&metadataHeaders=From&metadataHeaders=Subject" +
        "&metadataHeaders=To&metadataHeaders=Date")

    /**
     * The thread's labels are the union of every message's labelIds with duplicates removed, in
     * first-seen order since toSet keeps insertion order. The subject comes from the first
     * message, or is empty when there are none.
     */
    suspend fun thread(id: String): ThreadDetail {
        val arr = get("$API/threads/${enc(id)}?format=full").optJSONArray("messages")
            ?: JSONArray()
        val msgs = (0 until arr.length()).map { Mime.message(arr.getJSONObject(it)) }
        val labels = msgs.flatMap { it.labelIds }.toSet().toList()
        return ThreadDetail(id, msgs.firstOrNull()?.subject ?: "", msgs, labels)
    }

    suspend fun message(id: String): Message =
        Mime.message(get("$API/messages/${enc(id)}?format=full"))

    // MARK: labels changes
    suspend fun modifyThread(id: String, add: List<String> = listOf(),
                             remove: List<String> = listOf()) {
        // Both arrays are always sent, so a call with the defaults posts two empty lists.
        post("$API/threads/${enc(id)}/modify", JSONObject()
            .put("addLabelIds", JSONArray(add))
            .put("removeLabelIds", JSONArray(remove)))
    }

    suspend fun modifyMessage(id: String, add: List<String> = listOf(),
                              remove: List<String> = listOf()) {
        post("$API/messages/${enc(id)}/modify", JSONObject()
            .put("addLabelIds", JSONArray(add))
            .put("removeLabelIds", JSONArray(remove)))
    }

    suspend fun trashThread(id: String) { post("$API/threads/${enc(id)}/trash", JSONObject()) }
    suspend fun untrashThread(id: String) { post("$API/threads/${enc(id)}/untrash", JSONObject()) }
    suspend fun deleteThreadForever(id: String) {
        raw("$API/threads/${enc(id)}", "DELETE") // body-less DELETE
    }

    // MARK: attachments
    suspend fun attachment(messageId: String, attachmentId: String): ByteArray {
        val obj = get("$API/messages/${enc(messageId)}/attachments/${enc(attachmentId)}")
        return Mime.unb64url(obj.optString("data"))
    }

    // MARK: send-as / mail
    suspend fun sendAs(): List<SendAs> {
        // An entry is kept when verificationStatus is accepted, when that field is absent
        // (accepted is the optString default), or when it is the primary address. isPrimary also
        // counts as default, so the primary address is marked default even when isDefault is
        // false.
        val arr = get("$API/settings/sendAs").optJSONArray("sendAs") ?: JSONArray()
        return (0 until arr.length()).map { arr.optJSONObject(it) }.filterNotNull()
            .filter { it.optString("verificationStatus", "accepted") == "accepted"
                || it.optBoolean("isPrimary") }
            .map { SendAs(it.optString("sendAsEmail"), it.optString("displayName"),
                it.optBoolean("isDefault") || it.optBoolean("isPrimary"),
                it.optString("signature")) }
    }

    /**
     * The boundary is glimpse_ followed by the 32 hex digits of a random UUID. The body runs:
     * boundary, the JSON part holding meta, boundary, the message/rfc822 part holding the raw
     * bytes, then the closing boundary ending in --. toByteArray encodes as UTF-8, matching the
     * charset declared for the JSON part. The second value is the Content-Type that raw sends.
     */
    private fun multipart(meta: JSONObject, rfc822: ByteArray): Pair<ByteArray, String> {
        val boundary = "glimpse_${UUID.randomUUID().toString().replace("-", "")}"
        val head = "--$boundary\r\nContent-Type: application/json; charset=UTF-8\r\n\r\n" +
            "$meta\r\n--$boundary\r\nContent-Type: message/rfc822\r\n\r\n"
        val tail = "\r\n--$boundary--\r\n"
        val body = head.toByteArray() + rfc822 + tail.toByteArray()
        return body to "multipart/related; boundary=$boundary"
    }

    /**
     * threadId goes into the metadata only when it is non-empty.
     */
    suspend fun send(rfc822: ByteArray, threadId: String?): JSONObject {
        val meta = JSONObject()
        if (!threadId.isNullOrEmpty()) meta.put("threadId", threadId)
        // The raw bytes go in the media part; the metadata part is JSON.
        val (body, ct) = multipart(meta, rfc822)
        val r = raw("$UPLOAD/messages/send?uploadType=multipart", "POST", body, ct)
        return JSONObject(r.text)
    }

    /** Create a message directly with labels. */
    suspend fun insert(rfc822: ByteArray, threadId: String?, labelIds: List<String>): JSONObject {
        val meta = JSONObject().put("labelIds", JSONArray(labelIds))
        if (!threadId.isNullOrEmpty()) meta.put("threadId", threadId)
        val (body, ct) = multipart(meta, rfc822)
        // internalDateSource=dateHeader asks Gmail to date the inserted message from its own Date
        // header.
        val r = raw("$UPLOAD/messages?uploadType=multipart&internalDateSource=dateHeader",
            "POST", body, ct)
        return JSONObject(r.text)
    }

    suspend fun trashMessage(id: String) {
        post("$API/messages/${enc(id)}/trash", JSONObject())
    }

    // MARK: drafts
    /** Save/update the draft for a thread. Returns the draft id. */
    suspend fun saveDraft(draftId: String?, rfc822: ByteArray, threadId: String?): String {
        val msg = JSONObject()
        if (!threadId.isNullOrEmpty()) msg.put("threadId", threadId)
        // The thread id sits under message in the metadata, as the drafts resource nests it.
        val meta = JSONObject().put("message", msg)
        val (body, ct) = multipart(meta, rfc822)
        // With no draftId a new draft is created by POST; otherwise PUT replaces the draft with
        // that id. Either way the id in the reply is returned.
        val r = if (draftId.isNullOrEmpty())
            raw("$UPLOAD/drafts?uploadType=multipart", "POST", body, ct)
        else
            raw("$UPLOAD/drafts/${enc(draftId)}?uploadType=multipart", "PUT", body, ct)
        return JSONObject(r.text).optString("id")
    }

    suspend fun deleteDraft(draftId: String) {
        raw("$API/drafts/${enc(draftId)}", "DELETE")
    }

    /** messageId -> draftId, for paged drafts-list reads. */
    suspend fun draftIds(): Map<String, String> {
        val out = HashMap<String, String>()
        var pageToken: String? = null
        var pages = 0
        // Reads at most 5 pages of 100, so no more than 500 drafts are mapped and any later pages
        // are ignored.
        do {
            // The first request carries no pageToken; each later one uses the token from the
            // previous reply.
            val q = pageToken?.let { "&pageToken=${enc(it)}" }.orEmpty()
            val obj = get("$API/drafts?maxResults=100$q")
            val arr = obj.optJSONArray("drafts") ?: JSONArray()
            for (i in 0 until arr.length()) {
                val d = arr.getJSONObject(i)
                // Drafts without a message object are skipped, and if a message id repeats, the
                // later draft id wins.
                val messageId = d.optJSONObject("message")?.optString("id") ?: continue
                out[messageId] = d.optString("id")  // message -> draft id
            }
            pageToken = obj.optString("nextPageToken").ifEmpty { null }
            pages++
        } while (pageToken != null && pages < 5)
        return out
    }
}
