// In-memory replacement for the Gmail REST API (threads, messages, labels, drafts, send) and the userinfo endpoint.
package glimpse.stubs

import com.sun.net.httpserver.HttpExchange
import jakarta.activation.DataHandler
import jakarta.mail.Message.RecipientType
import jakarta.mail.Multipart
import jakarta.mail.Part
import jakarta.mail.Session
import jakarta.mail.internet.InternetAddress
import jakarta.mail.internet.MimeBodyPart
import jakarta.mail.internet.MimeMessage
import jakarta.mail.internet.MimeMultipart
import jakarta.mail.internet.MimeUtility
import jakarta.mail.util.ByteArrayDataSource
import java.io.ByteArrayOutputStream
import java.util.Base64
import java.util.Date
import java.util.Properties
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONArray
import org.json.JSONObject

private val session = Session.getInstance(Properties())
private val ids = AtomicLong(0x18c3a00000000000)
private val SYS = listOf("INBOX", "STARRED", "IMPORTANT", "SENT", "DRAFT", "SPAM", "TRASH", "UNREAD")
internal fun hexId() = "%016x".format(ids.incrementAndGet())
private fun dec(s: String?) = s?.let { MimeUtility.decodeText(MimeUtility.unfold(it)) } ?: ""
private fun mt(p: Part) = p.contentType.substringBefore(';').trim().lowercase()

private fun textOf(p: Part): String = when {
    p.fileName != null -> ""
    p.isMimeType("text/plain") -> p.content.toString()
    p.isMimeType("text/html") -> p.content.toString().replace(Regex("(?s)<(style|script)[^>]*>.*?</\\1>|<[^>]+>"), " ")
        .replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&")
    p.isMimeType("multipart/*") -> (p.content as Multipart).let { mp ->
        (0 until mp.count).map { textOf(mp.getBodyPart(it)) }.firstOrNull { it.isNotBlank() } ?: "" }
    else -> ""
}

class Msg(val id: String, var threadId: String, val raw: ByteArray, val labels: MutableSet<String>, var date: Long) {
    val mime by lazy { MimeMessage(session, raw.inputStream()) }
    val text by lazy { textOf(mime) }
    val snippet get() = text.replace(Regex("\\s+"), " ").trim().take(100)
    val search by lazy { listOf("From", "To", "Cc", "Subject").joinToString("\n") { h(it) }.plus("\n$text").lowercase() }
    fun h(name: String) = dec(mime.getHeader(name, ","))
}

class UserLabel(val id: String, val name: String, val bg: String, val fg: String)

class Mailbox(val email: String, val name: String) {
    val messages = mutableListOf<Msg>()
    val labels = mutableListOf<UserLabel>()
    val aliases = mutableListOf<JSONObject>()
    val drafts = LinkedHashMap<String, Msg>()
    fun message(id: String) = messages.first { it.id == id }
    fun thread(id: String) = messages.filter { it.threadId == id }.sortedBy { it.date }.ifEmpty { throw NoSuchElementException() }
    fun threads() = messages.groupBy { it.threadId }.values
    fun labelId(n: String) = n.uppercase().takeIf { it in SYS } ?: labels.find { it.name.equals(n, true) }?.id ?: n

    fun add(raw: ByteArray, labelIds: Collection<String>, threadId: String? = null, date: Long? = null): Msg {
        val id = hexId()
        val m = Msg(id, threadId?.takeIf { t -> messages.any { it.threadId == t } } ?: id, raw, labelIds.toMutableSet(), 0)
        m.date = date ?: m.mime.sentDate?.time ?: System.currentTimeMillis()
        messages += m
        return m
    }
}

class GmailServer(port: Int = 0) {
    val boxes = LinkedHashMap<String, Mailbox>()
    private var history = 1000L
    private val server = serve(port, ::handle)
    val port get() = server.address.port
    fun stop() = server.stop(0)
    fun mailbox(email: String) = boxes[email.lowercase()]

    fun seed(accounts: JSONArray) = objs(accounts).forEach { a ->
        val b = Mailbox(a.getString("email").lowercase(), a.getString("name")).also { boxes[it.email] = it }
        objs(a.optJSONArray("labels")).forEachIndexed { i, l -> b.labels += UserLabel("Label_${i + 1}", l.getString("name"), l.getString("bg"), l.getString("fg")) }
        objs(a.optJSONArray("aliases")).forEach {
            b.aliases += JSONObject().put("sendAsEmail", it.getString("email")).put("displayName", it.optString("name"))
                .put("isPrimary", false).put("isDefault", false).put("verificationStatus", it.optString("status", "accepted")).put("signature", "")
        }
        for (i in 0 until (a.optJSONArray("threads")?.length() ?: 0)) {
            var tid: String? = null
            var refs = ""
            for (s in objs(a.getJSONArray("threads").getJSONArray(i))) {
                val mid = "<${s.optString("mid", hexId())}@seed.example>"
                val m = b.add(build(s, mid, refs), strs(s.optJSONArray("labels")).map { b.labelId(it) }, tid)
                if ("DRAFT" in m.labels) b.drafts[hexId()] = m
                tid = m.threadId
                refs = "$refs $mid".trim()
            }
        }
    }

    private fun build(s: JSONObject, mid: String, refs: String): ByteArray {
        val mm = object : MimeMessage(session) { override fun updateMessageID() = setHeader("Message-ID", mid) }
        mm.setFrom(s.getString("from"))
        mm.setRecipients(RecipientType.TO, s.optString("to"))
        if (s.has("cc")) mm.setRecipients(RecipientType.CC, s.getString("cc"))
        mm.setSubject(s.getString("subject"), "UTF-8")
        mm.sentDate = Date(ms(s.getString("date")))
        if (refs.isNotEmpty()) { mm.setHeader("In-Reply-To", refs.substringAfterLast(' ')); mm.setHeader("References", refs) }
        val att = s.optJSONObject("attachment")
        if (att == null) mm.setText(s.getString("text"), "UTF-8") else mm.setContent(MimeMultipart(
            MimeBodyPart().apply { setText(s.getString("text"), "UTF-8") },
            MimeBodyPart().apply {
                dataHandler = DataHandler(ByteArrayDataSource(att.getString("text").toByteArray(), att.getString("mime")))
                fileName = att.getString("name"); disposition = Part.ATTACHMENT
            }))
        return ByteArrayOutputStream().also { mm.writeTo(it) }.toByteArray()
    }

    private fun handle(x: HttpExchange): Unit = synchronized(this) {
        val p = x.requestURI.path
        // Only a bearer token of the form stub-<number>-<email> is accepted, and the mailbox is
        // picked from the email inside it without checking the number, whereas the real API checks
        // a Google OAuth access token; a token naming an email with no seeded mailbox gets 401.
        val b = Regex("^Bearer stub-\\d+-(.+)$").find(x.requestHeaders.getFirst("Authorization") ?: "")
            ?.let { mailbox(it.groupValues[1]) } ?: return x.reply(401, JSONObject().put("error", "Invalid credentials"))
        // The sub claim here is an unsigned hash of the email address rather than a Google account
        // ID, and picture is always empty.
        if (p == "/oauth2/v3/userinfo") return x.reply(200, JSONObject().put("sub", b.email.hashCode().toUInt().toString())
            .put("email", b.email).put("email_verified", true).put("name", b.name).put("picture", ""))
        val s = p.removePrefix("/upload").removePrefix("/gmail/v1/users/me/").split('/')
        val q = x.query()
        val m = x.requestMethod
        val a = s.getOrNull(1)
        val op = s.getOrNull(2)
        if (m != "GET") history++
        val out: Any = when (s[0]) {
            "profile" -> JSONObject().put("emailAddress", b.email).put("messagesTotal", b.messages.size)
                .put("threadsTotal", b.threads().size).put("historyId", "$history")
            "labels" -> if (a == null) JSONObject().put("labels", JSONArray(SYS.map { sysLabel(it) } + b.labels.map { it.json() }))
                else label(b, a)
            "settings" -> JSONObject().put("sendAs", JSONArray(listOf(JSONObject().put("sendAsEmail", b.email).put("displayName", b.name)
                .put("isPrimary", true).put("isDefault", true).put("verificationStatus", "accepted").put("signature", "")) + b.aliases))
            "threads" -> when {
                a == null -> list(b, q)
                m == "DELETE" -> { b.messages.removeAll(b.thread(a)); "" }
                op == null -> JSONObject().put("id", a).put("historyId", "$history")
                    .put("messages", JSONArray(b.thread(a).map { msg(it, q) }))
                else -> { modify(b.thread(a), op, x.json()); JSONObject().put("id", a) }
            }
            "messages" -> when {
                a == "send" -> send(b, x)
                a == null -> upload(x).let { (meta, raw) ->
                    b.add(raw, strs(meta.optJSONArray("labelIds")), meta.optString("threadId"),
                        if (q["internalDateSource"]?.first() == "dateHeader") null else System.currentTimeMillis()).let { ref(it) } }
                op == "attachments" -> HashMap<String, ByteArray>().let { atts ->
                    part(b.message(a).mime, "", atts)
                    atts.getValue(s[3]).let { JSONObject().put("attachmentId", s[3]).put("size", it.size).put("data", b64(it)) } }
                m == "DELETE" -> { b.messages.remove(b.message(a)); "" }
                op == null -> msg(b.message(a), q)
                else -> b.message(a).let { modify(listOf(it), op, x.json()); ref(it) }
            }
            "drafts" -> when (m) {
                "GET" -> page(b.drafts.entries.filter { it.value in b.messages }.reversed(), q, "drafts") {
                    JSONObject().put("id", it.key).put("message", JSONObject().put("id", it.value.id).put("threadId", it.value.threadId)) }
                "DELETE" -> { b.messages.remove(b.drafts.getValue(a!!)); b.drafts.remove(a); "" }
                else -> draft(b, a, x)
            }
            else -> throw NoSuchElementException()
        }
        x.reply(if (out == "") 204 else 200, out)
    }

    private fun b64(b: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(b)
    private fun ref(m: Msg) = JSONObject().put("id", m.id).put("threadId", m.threadId).put("labelIds", JSONArray(m.labels))
    private fun sysLabel(id: String) = JSONObject().put("id", id).put("name", id).put("type", "system")
    private fun UserLabel.json() = JSONObject().put("id", id).put("name", name).put("type", "user")
        .put("labelListVisibility", "labelShow").put("messageListVisibility", "show")
        .put("color", JSONObject().put("backgroundColor", bg).put("textColor", fg))

    private fun label(b: Mailbox, id: String): JSONObject {
        val o = if (id in SYS) sysLabel(id) else b.labels.first { it.id == id }.json()
        val ts = b.threads().filter { t -> t.any { id in it.labels } }
        return o.put("threadsTotal", ts.size).put("threadsUnread", ts.count { t -> t.any { "UNREAD" in it.labels } })
            .put("messagesTotal", b.messages.count { id in it.labels })
            .put("messagesUnread", b.messages.count { id in it.labels && "UNREAD" in it.labels })
    }

    private fun <T> page(l: List<T>, q: Map<String, List<String>>, key: String, f: (T) -> JSONObject): JSONObject {
        // pageToken is read as a plain decimal offset into the whole result list, not the real
        // API's opaque token, so a non-numeric token throws and comes back as 500; for example,
        // with 250 threads, maxResults 100 and pageToken "100", threads 101 to 200 are returned
        // with nextPageToken "200".
        val from = q["pageToken"]?.first()?.toInt() ?: 0
        val n = q["maxResults"]?.first()?.toInt() ?: 100
        // resultSizeEstimate here is the exact size of the whole list, not an estimate.
        return JSONObject().put(key, JSONArray(l.drop(from).take(n).map(f))).put("resultSizeEstimate", l.size)
            .apply { if (from + n < l.size) put("nextPageToken", "${from + n}") }
    }

    private fun list(b: Mailbox, q: Map<String, List<String>>): JSONObject {
        val want = q["labelIds"].orEmpty().toMutableList()
        var all = q["includeSpamTrash"]?.first() == "true"
        val words = mutableListOf<String>()
        // Unlike Gmail's search syntax, only is:, in: and label: terms are understood: they are
        // mapped to label ids, and :anywhere lifts the spam and trash filter. Free words are
        // matched as lowercase substrings of the From, To, Cc and Subject headers and the body
        // text. Any other operator, such as from:, loses its prefix and is matched as a plain
        // word.
        for (w in q["q"]?.first().orEmpty().lowercase().split(Regex("\\s+")).filter { it.isNotEmpty() }) when (w.substringBefore(':', "")) {
            "is", "in", "label" -> if (w.endsWith(":anywhere")) all = true else want += b.labelId(w.substringAfter(':'))
            else -> words += w.substringAfter(':')
        }
        if ("SPAM" in want || "TRASH" in want) all = true
        val ts = b.threads().mapNotNull { t ->
            val v = t.filter { all || ("SPAM" !in it.labels && "TRASH" !in it.labels) }
            val ls = v.flatMap { it.labels }.toSet()
            val txt = v.joinToString("\n") { it.search }
            v.maxByOrNull { it.date }?.takeIf { want.all { it in ls } && words.all { it in txt } }
        }.sortedByDescending { it.date }
        return page(ts, q, "threads") { JSONObject().put("id", it.threadId).put("snippet", it.snippet).put("historyId", "$history") }
    }

    private fun msg(m: Msg, q: Map<String, List<String>>) = JSONObject().put("id", m.id).put("threadId", m.threadId)
        .put("labelIds", JSONArray(m.labels)).put("snippet", m.snippet).put("historyId", "$history")
        .put("internalDate", "${m.date}").put("sizeEstimate", m.raw.size)
        .put("payload", if (q["format"]?.first() == "metadata") JSONObject().put("partId", "").put("mimeType", mt(m.mime))
            .put("filename", "").put("headers", headers(m.mime, q["metadataHeaders"].orEmpty())).put("body", JSONObject().put("size", 0))
            else part(m.mime, "", null))

    private fun headers(p: Part, only: List<String>) = JSONArray().also { a ->
        for (h in p.allHeaders) if (only.isEmpty() || only.any { it.equals(h.name, true) })
            a.put(JSONObject().put("name", h.name).put("value", dec(h.value)))
    }

    private fun part(p: Part, id: String, atts: MutableMap<String, ByteArray>?): JSONObject {
        val fn = dec(p.fileName)
        val o = JSONObject().put("partId", id).put("mimeType", mt(p)).put("filename", fn).put("headers", headers(p, listOf()))
        if (p.isMimeType("multipart/*")) {
            val mp = p.content as Multipart
            return o.put("body", JSONObject().put("size", 0))
                .put("parts", JSONArray((0 until mp.count).map { part(mp.getBodyPart(it), if (id.isEmpty()) "$it" else "$id.$it", atts) }))
        }
        val data = p.inputStream.readBytes()
        val body = JSONObject().put("size", data.size)
        // Attachment ids are just "att" plus the part id, instead of the real API's long opaque
        // ids; for example, the second part of a top-level multipart gets att1.
        if (fn.isEmpty()) body.put("data", b64(data)) else { body.put("attachmentId", "att$id"); atts?.put("att$id", data) }
        return o.put("body", body)
    }

    private fun modify(ms: List<Msg>, op: String, j: JSONObject) = ms.forEach {
        when (op) {
            "trash" -> { it.labels += "TRASH"; it.labels -= "INBOX" }
            "untrash" -> { it.labels -= "TRASH"; if ("SENT" !in it.labels && "DRAFT" !in it.labels) it.labels += "INBOX" }
            else -> { it.labels += strs(j.optJSONArray("addLabelIds")); it.labels -= strs(j.optJSONArray("removeLabelIds")).toSet() }
        }
    }

    private fun upload(x: HttpExchange): Pair<JSONObject, ByteArray> {
        val bd = x.requestHeaders.getFirst("Content-Type").substringAfter("boundary=").trim('"')
        val ps = String(x.requestBody.readBytes(), Charsets.ISO_8859_1).split("--$bd").drop(1).dropLast(1)
            .map { it.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1) }
        return JSONObject(String(ps[0])) to ps[1]
    }

    private fun send(b: Mailbox, x: HttpExchange): JSONObject {
        val (meta, raw) = upload(x)
        val m = b.add(raw, listOf("SENT"), meta.optString("threadId"), System.currentTimeMillis())
        val refs = "${m.h("In-Reply-To")} ${m.h("References")}".split(Regex("[\\s,]+")).filter { it.isNotEmpty() }.toSet()
        val hs = raw.toString(Charsets.ISO_8859_1).split(Regex("\r?\n\r?\n"), 2)
        val copy = (hs[0].replace(Regex("(?im)^bcc:.*(\r?\n[ \t].*)*(\r?\n|$)"), "") + "\r\n\r\n" + hs.getOrElse(1) { "" })
            .toByteArray(Charsets.ISO_8859_1)
        for (r in (m.mime.allRecipients ?: arrayOf()).mapNotNull { mailbox((it as InternetAddress).address) }.toSet()) {
            if (r === b) m.labels += "INBOX"
            else r.add(copy, listOf("INBOX", "UNREAD"), r.messages.firstOrNull { it.h("Message-ID") in refs }?.threadId, m.date)
        }
        return ref(m)
    }

    private fun draft(b: Mailbox, id: String?, x: HttpExchange): JSONObject {
        val (meta, raw) = upload(x)
        val old = id?.let { b.drafts.getValue(it) }
        val m = b.add(raw, listOf("DRAFT"), meta.optJSONObject("message")?.optString("threadId")?.ifEmpty { null } ?: old?.threadId,
            System.currentTimeMillis())
        old?.let { b.messages.remove(it) }
        val did = id ?: hexId()
        b.drafts[did] = m
        return JSONObject().put("id", did).put("message", ref(m))
    }
}
