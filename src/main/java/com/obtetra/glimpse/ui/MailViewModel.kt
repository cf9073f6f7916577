package com.obtetra.glimpse.ui

import android.app.Application
import android.app.KeyguardManager
import android.app.PendingIntent
import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.obtetra.glimpse.data.Account
import com.obtetra.glimpse.data.AccountStore
import com.obtetra.glimpse.data.AppSettings
import com.obtetra.glimpse.data.Attachment
import com.obtetra.glimpse.data.Auth
import com.obtetra.glimpse.data.Draft
import com.obtetra.glimpse.data.Gmail
import com.obtetra.glimpse.data.Label
import com.obtetra.glimpse.data.LocalFile
import com.obtetra.glimpse.data.Message
import com.obtetra.glimpse.data.Mime
import com.obtetra.glimpse.data.Person
import com.obtetra.glimpse.data.SendAs
import com.obtetra.glimpse.data.ThreadDetail
import com.obtetra.glimpse.data.ThreadSummary
import com.obtetra.glimpse.data.Tracked
import com.obtetra.glimpse.data.TrackedDetail
import com.obtetra.glimpse.data.Tracker
import java.io.File
import java.util.Date
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** All app state behind [MailUi], through the data layer: a Gmail client per account, the tracker, settings. */
class MailViewModel(application: Application) : AndroidViewModel(application), MailUi {
    val app: Application get() = getApplication()
    private val store = AccountStore(application)
    private val settings = AppSettings(application)
    private val tracker = Tracker(application)
    private val tokens = HashMap<String, String>()
    private val clients = HashMap<String, Gmail>()

    override var accounts by mutableStateOf(store.all()); private set
    override var current by mutableStateOf(accounts.firstOrNull { it.email == store.current } ?: accounts.firstOrNull())
        private set
    override var threads by mutableStateOf(listOf<ThreadSummary>()); private set
    override var counts by mutableStateOf(mapOf<String, Int>()); private set
    override var hasMore by mutableStateOf(false); private set
    override var loadingMore by mutableStateOf(false); private set
    override var searchResults by mutableStateOf(listOf<ThreadSummary>()); private set
    override var refreshing by mutableStateOf(false); private set
    override var folder by mutableStateOf(Folder("INBOX", "Inbox")); private set
    override var selected by mutableStateOf(listOf<String>()); private set
    override var thread by mutableStateOf<ThreadDetail?>(null); private set
    override var threadLoading by mutableStateOf(false); private set
    override var threadError by mutableStateOf<String?>(null); private set
    override var labels by mutableStateOf(listOf<Label>()); private set
    override var userLabels by mutableStateOf(listOf<Label>()); private set
    override var sendAs by mutableStateOf(listOf<SendAs>()); private set
    override val deviceSecure: Boolean
        get() = app.getSystemService(KeyguardManager::class.java)!!.isDeviceSecure
    override var tracked by mutableStateOf(listOf<Tracked>()); private set
    override var trackerSignedIn by mutableStateOf(tracker.signedIn); private set
    override var trackedOne by mutableStateOf<TrackedDetail?>(null); private set
    override var trackedLoading by mutableStateOf(false); private set
    override var trackedError by mutableStateOf<String?>(null); private set
    override var error by mutableStateOf<String?>(null); private set
    override var loading by mutableStateOf(false); private set
    override var sending by mutableStateOf(false); private set
    override var addingAccount by mutableStateOf(false); private set

    private val stack = mutableStateListOf<Screen>()
    override val screen: Screen get() = stack.lastOrNull() ?: Screen.Inbox
    override var searchQuery by mutableStateOf<String?>(null)
    override var searched by mutableStateOf(false); private set
    override var searching by mutableStateOf(false); private set
    private var openDraft by mutableStateOf<Draft?>(null)
    /** Setting null, as the compose screen's Close does, closes compose and keeps the draft. */
    override var draft: Draft?
        get() = openDraft
        set(v) { if (v == null) closeCompose(true) else openDraft = v }
    override val prefs = UiPrefs(settings.trackByDefault, settings.notifyOpens, settings.notifyMail, settings.lockOn,
        settings.theme, settings.swipeRight, settings.swipeLeft, settings.density)

    /** The consent screen GlimpseActivity is to launch, set by [applyNeedsConsent]. */
    var consent by mutableStateOf<PendingIntent?>(null)
    private var consentFor: String? = null
    private val snacks = Channel<Snack>(Channel.BUFFERED)
    val snackFlow = snacks.receiveAsFlow()
    var addAccountRequests by mutableStateOf(0); private set
    var lockRequests by mutableStateOf(0); private set
    private var pageToken: String? = null
    private var loadJob: Job? = null

    init {
        if (current != null) start()
    }

    private fun start() {
        loadFolder(); loadLabels(); loadSendAs()
        if (trackerSignedIn) loadTracked()
    }

    private fun launch(block: suspend () -> Unit) = viewModelScope.launch {
        try { block() } catch (e: CancellationException) { throw e } catch (e: Exception) { snack(friendly(e)) }
    }

    // ── Accounts and tokens ───────────────────────────────────────
    private suspend fun token(email: String): String = tokens[email] ?: when (val r = Auth.authorize(app, email)) {
        is Auth.Result.Token -> r.token.also { tokens[email] = it }
        is Auth.Result.NeedsConsent -> {
            consentFor = email
            withContext(Dispatchers.Main) { applyNeedsConsent(r) }
            throw AuthException("Glimpse needs permission for Gmail — tap to allow")
        }
        is Auth.Result.Failed -> throw AuthException(r.message)
    }

    fun gmail(email: String): Gmail = clients.getOrPut(email) {
        Gmail({ token(email) }, { failed -> tokens.remove(email); Auth.clear(app, failed) })
    }

    private fun me(): Set<String> =
        (listOfNotNull(current?.email) + sendAs.map { it.email }).map { it.lowercase() }.toSet()

    fun personOf(email: String): Person {
        val s = sendAs.firstOrNull { it.email.equals(email, true) }
        return Person(s?.displayName ?: current?.name.orEmpty(), email)
    }

    override fun requestAddAccount() { addAccountRequests++ }

    fun addAccount(email: String) {
        addingAccount = true
        viewModelScope.launch {
            when (val r = Auth.authorize(app, email)) {
                is Auth.Result.Token -> finishAdd(email, r.token)
                is Auth.Result.NeedsConsent -> { consentFor = email; applyNeedsConsent(r) }
                is Auth.Result.Failed -> { addingAccount = false; snack(r.message) }
            }
        }
    }

    fun onConsentResult(data: Intent?, ok: Boolean) {
        consent = null
        val email = consentFor ?: return
        consentFor = null
        val r = if (ok) Auth.fromIntent(app, data) else Auth.Result.Failed("Google access was not given")
        if (r !is Auth.Result.Token) {
            addingAccount = false
            snack((r as Auth.Result.Failed).message)
        } else if (accounts.none { it.email.equals(email, true) }) {
            viewModelScope.launch { finishAdd(email, r.token) }
        } else {
            tokens[email] = r.token
            if (email == current?.email) start()
        }
    }

    private suspend fun finishAdd(email: String, token: String) {
        tokens[email] = token
        try {
            val info = gmail(email).userInfo()
            store.upsert(Account(email, info.optString("name"), info.optString("picture")))
            accounts = store.all()
            if (trackerSignedIn) runCatching { tracker.addAccount(email, info.optString("name")) }
            switchTo(email)
        } catch (e: CancellationException) { throw e } catch (e: Exception) { snack(friendly(e)) }
        addingAccount = false
    }

    override fun switchTo(email: String) {
        val acc = accounts.firstOrNull { it.email == email } ?: return
        store.current = email
        current = acc
        stack.clear(); openDraft = null
        folder = Folder("INBOX", "Inbox")
        threads = emptyList(); selected = emptyList(); counts = emptyMap(); thread = null
        userLabels = emptyList(); sendAs = emptyList(); tracked = emptyList()
        start()
    }

    override fun removeAccount(email: String) {
        store.remove(email)
        clients.remove(email)
        tokens.remove(email)?.let { t -> viewModelScope.launch { Auth.clear(app, t) } }
        accounts = store.all()
        if (current?.email == email) {
            val next = accounts.firstOrNull()
            if (next != null) switchTo(next.email) else { store.current = null; current = null; stack.clear() }
        }
        snack("Removed $email")
    }

    // ── Navigation ────────────────────────────────────────────────
    override fun snack(text: String, action: String?, onAction: (() -> Unit)?) {
        snacks.trySend(Snack(text, action, onAction))
    }

    override fun back(): Boolean {
        if (selected.isNotEmpty()) { selected = emptyList(); return true }
        if (stack.isEmpty()) return false
        stack.removeAt(stack.lastIndex)
        return true
    }

    override fun push(s: Screen) { if (screen != s) stack.add(s) }

    private fun leave(s: Screen) { stack.remove(s) }

    // ── Folders and threads ───────────────────────────────────────
    override fun openFolder(f: Folder) {
        folder = f
        threads = emptyList(); selected = emptyList(); hasMore = false
        stack.clear()
        loadFolder()
    }

    override fun loadFolder(pull: Boolean) {
        val acc = current ?: return
        val f = folder
        loadJob?.cancel()
        if (pull) refreshing = true else loading = true
        error = null
        loadJob = viewModelScope.launch {
            try {
                val p = gmail(acc.email).threads(f.labelId, f.query, null, me())
                threads = p.threads; pageToken = p.next; hasMore = p.next != null
            } catch (e: CancellationException) { throw e } catch (e: Exception) { error = friendly(e) }
            loading = false; refreshing = false
        }
        if (pull) { loadLabels(); if (trackerSignedIn) loadTracked() }
    }

    override fun loadMore() {
        val acc = current ?: return
        val f = folder
        if (!hasMore || loadingMore) return
        loadingMore = true
        launch {
            try {
                val p = gmail(acc.email).threads(f.labelId, f.query, pageToken, me())
                threads = (threads + p.threads).distinctBy { it.id }; pageToken = p.next; hasMore = p.next != null
            } finally { loadingMore = false }
        }
    }

    fun loadLabels() {
        val acc = current ?: return
        launch {
            val g = gmail(acc.email)
            val all = g.labels()
            labels = all
            userLabels = all.filter { it.type == "user" }.sortedWith(LabelNameComparator)
            val ids = listOf("INBOX", "STARRED", "SENT", "DRAFT", "SPAM", "TRASH") + userLabels.map { it.id }
            counts = withContext(Dispatchers.IO) {
                ids.map { id -> async { id to g.label(id).let { if (id == "DRAFT") it.total else it.unread } } }.awaitAll()
            }.toMap()
        }
    }

    private fun loadSendAs() {
        val acc = current ?: return
        launch { sendAs = gmail(acc.email).sendAs() }
    }

    fun removeRow(id: String) {
        threads = threads.filterNot { it.id == id }
        searchResults = searchResults.filterNot { it.id == id }
        selected = selected - id
    }

    override fun search(q: String) {
        val acc = current ?: return
        searchQuery = q
        searching = true
        launch {
            try {
                searchResults = gmail(acc.email).threads(null, q, null, me()).threads
                searched = true
            } finally { searching = false }
        }
    }

    override fun openThread(id: String) {
        val acc = current ?: return
        if (folder.labelId == "DRAFT" && screen != Screen.Search) { editDraft(acc, id); return }
        push(Screen.Thread(id))
        thread = null; threadError = null; threadLoading = true
        viewModelScope.launch {
            try {
                val t = gmail(acc.email).thread(id)
                thread = t
                if ("UNREAD" in t.labelIds) setRead(id, true)
            } catch (e: CancellationException) { throw e } catch (e: Exception) { threadError = friendly(e) }
            threadLoading = false
        }
    }

    private fun reloadThread(id: String) {
        val acc = current ?: return
        if (thread?.id == id) launch { thread = gmail(acc.email).thread(id) }
    }

    private fun patch(id: String, f: (ThreadSummary) -> ThreadSummary) {
        threads = threads.map { if (it.id == id) f(it) else it }
        searchResults = searchResults.map { if (it.id == id) f(it) else it }
    }

    override fun toggleStar(id: String) {
        val acc = current ?: return
        val i = threads.indexOfFirst { it.id == id }
        val now = !((threads.getOrNull(i) ?: searchResults.firstOrNull { it.id == id })?.starred ?: (thread?.takeIf { it.id == id }?.labelIds?.contains("STARRED") == true))
        patch(id) { it.copy(starred = now) }
        viewModelScope.launch { com.obtetra.glimpse.ui.toggleStar(this@MailViewModel, acc, id, i, now); reloadThread(id) }
    }

    override fun toggleSelect(id: String) {
        selected = if (id in selected) selected - id else selected + id
    }

    private fun act(id: String, done: String?, undo: (suspend (Gmail) -> Unit)?, work: suspend (Gmail) -> Unit) {
        val acc = current ?: return
        removeRow(id)
        leave(Screen.Thread(id))
        launch {
            val g = gmail(acc.email)
            work(g)
            if (done != null) snack(done, undo?.let { "Undo" }, undo?.let { u -> { launch { u(g); loadFolder() } } })
            loadLabels()
        }
    }

    override fun archive(id: String, quiet: Boolean) = act(id, "Archived".takeUnless { quiet },
        { it.modifyThread(id, add = listOf("INBOX")) }) { it.modifyThread(id, remove = listOf("INBOX")) }

    override fun trash(id: String, quiet: Boolean) = act(id, "Moved to Trash".takeUnless { quiet },
        { untrash(this, current ?: return@act, id) }) { it.trashThread(id) }

    override fun moveToInbox(id: String) =
        act(id, "Moved to Inbox", null) { it.modifyThread(id, add = listOf("INBOX"), remove = listOf("SPAM", "TRASH")) }

    override fun deleteForever(id: String) = act(id, "Deleted forever", null) { it.deleteThreadForever(id) }

    override fun restore(id: String) = act(id, "Restored", null) { untrash(this, current ?: return@act, id) }

    override fun spam(id: String, quiet: Boolean) = act(id, "Reported as spam".takeUnless { quiet }, { it.modifyThread(id, add = listOf("INBOX"), remove = listOf("SPAM")) }) {
        it.modifyThread(id, add = listOf("SPAM"), remove = listOf("INBOX"))
    }

    override fun setRead(id: String, read: Boolean) {
        val acc = current ?: return
        patch(id) { it.copy(unread = !read) }
        viewModelScope.launch { com.obtetra.glimpse.ui.setRead(this@MailViewModel, acc, id, read) }
    }

    override fun bulk(action: String) {
        val ids = selected
        selected = emptyList()
        ids.forEach { id ->
            when (action) {
                "archive" -> archive(id, true)
                "trash" -> trash(id, true)
                "read" -> setRead(id, true)
                "unread" -> setRead(id, false)
                "star" -> if (threads.firstOrNull { it.id == id }?.starred != true) toggleStar(id)
                "spam" -> spam(id, true)
            }
        }
        mapOf("archive" to "archived", "trash" to "moved to Trash", "spam" to "reported as spam")[action]?.let { snack("${ids.size} $it") }
    }

    override fun setLabels(id: String, add: List<String>, remove: List<String>) {
        val acc = current ?: return
        launch {
            gmail(acc.email).modifyThread(id, add, remove)
            reloadThread(id)
            if (folder.labelId in remove) removeRow(id)
            snack("Labels updated")
            loadLabels()
        }
    }

    // ── Compose ───────────────────────────────────────────────────
    private fun defaultFrom(): String =
        (sendAs.firstOrNull { it.isDefault } ?: sendAs.firstOrNull())?.email ?: current?.email.orEmpty()

    private fun withSignature(body: String, from: String): String {
        val sig = signature(current?.email.orEmpty()).ifBlank { sendAs.firstOrNull { it.email == from }?.signature.orEmpty() }
        return if (sig.isBlank()) body else "$body\n\n$sig"
    }

    private fun open(d: Draft) {
        openDraft = d.copy(track = prefs.trackByDefault)
        push(Screen.Compose)
    }

    override fun compose(to: String, subject: String, body: String) {
        val from = defaultFrom()
        open(Draft(from = from, to = to, subject = subject, body = withSignature(body, from)))
    }

    private fun quote(m: Message, head: String) =
        "$head<blockquote>" + m.html.ifBlank { Mime.textToHtml(m.text) } + "</blockquote>"

    override fun reply(m: Message, all: Boolean) {
        val mine = me()
        val from = (m.to + m.cc).firstOrNull { it.email.lowercase() in mine }?.email ?: defaultFrom()
        val fromMe = m.from.email.lowercase() in mine
        val to = if (fromMe) m.to else m.replyTo.ifEmpty { listOf(m.from) }
        val cc = if (all) (m.to + m.cc).filter { p -> p.email.lowercase() !in mine && to.none { it.email == p.email } } else emptyList()
        open(Draft(
            mode = if (all) Draft.Mode.REPLY_ALL else Draft.Mode.REPLY, from = from,
            to = to.joinToString(", "), cc = cc.joinToString(", "), showCc = cc.isNotEmpty(),
            subject = Mime.replySubject(m.subject), body = withSignature("", from),
            quotedHtml = quote(m, "On ${longDate(m.date)}, ${Mime.escapeHtml(m.from.toString())} wrote:<br>"),
            threadId = m.threadId, inReplyTo = m.messageId, references = "${m.references} ${m.messageId}".trim(),
        ))
    }

    override fun forward(m: Message) {
        val from = defaultFrom()
        val head = "---------- Forwarded message ---------<br>From: ${Mime.escapeHtml(m.from.toString())}<br>" +
            "Date: ${longDate(m.date)}<br>Subject: ${Mime.escapeHtml(m.subject)}<br>" +
            "To: ${Mime.escapeHtml(m.to.joinToString(", "))}<br><br>"
        open(Draft(
            mode = Draft.Mode.FORWARD, from = from, subject = Mime.forwardSubject(m.subject),
            body = withSignature("", from), quotedHtml = quote(m, head), threadId = m.threadId,
            forwarded = m.attachments.filterNot { it.inline },
        ))
    }

    private fun editDraft(acc: Account, id: String) = launch {
        val g = gmail(acc.email)
        val t = g.thread(id)
        val m = t.messages.last { "DRAFT" in it.labelIds }
        openDraft = Draft(
            mode = Draft.Mode.EDIT_DRAFT, from = m.from.email, to = m.to.joinToString(", "),
            cc = m.cc.joinToString(", "), bcc = m.bcc.joinToString(", "), subject = m.subject, body = m.text.trimEnd(),
            threadId = t.id.takeIf { t.messages.size > 1 }, inReplyTo = m.inReplyTo, references = m.references,
            forwarded = m.attachments, draftId = g.draftIds()[m.id],
            showCc = m.cc.isNotEmpty() || m.bcc.isNotEmpty(), track = prefs.trackByDefault,
        )
        push(Screen.Compose)
    }

    override fun updateDraft(f: (Draft) -> Draft) { openDraft = openDraft?.let(f) }

    private suspend fun rfc(d: Draft, g: Gmail, trackHtml: String = "") = buildRfc(d, this, g, trackHtml, Date(),
        UUID.randomUUID().toString().replace("-", ""), Mime.newMessageId(d.from))

    override fun closeCompose(save: Boolean) {
        val d = openDraft ?: return
        val acc = current ?: return
        openDraft = null
        leave(Screen.Compose)
        if (!save || d.isEmpty()) return
        launch {
            val g = gmail(acc.email)
            g.saveDraft(d.draftId, rfc(d, g), d.threadId)
            snack("Draft saved")
            if (folder.labelId == "DRAFT") loadFolder()
            loadLabels()
        }
    }

    override fun discardDraft() {
        val d = openDraft ?: return
        val acc = current ?: return
        openDraft = null
        leave(Screen.Compose)
        launch {
            d.draftId?.let { gmail(acc.email).deleteDraft(it) }
            snack("Draft discarded")
            if (folder.labelId == "DRAFT") loadFolder()
            loadLabels()
        }
    }

    override fun send(d: Draft, onDone: () -> Unit) {
        val acc = current ?: return
        sending = true
        launch {
            try {
                val g = gmail(acc.email)
                val to = Mime.parseAddresses(d.to).map { it.email }
                val nt = if (d.track && trackerSignedIn)
                    tracker.register(acc.email, d.subject, to, Mime.parseAddresses(d.cc).map { it.email }) else null
                val r = g.send(rfc(d, g, nt?.html.orEmpty()), d.threadId)
                val gid = r.optString("id")
                if (nt != null) {
                    settings.rememberTrack(gid, nt.id)
                    tracker.sent(acc.email, nt.id, gid, r.optString("threadId"))
                }
                d.draftId?.let { runCatching { g.deleteDraft(it) } }
                openDraft = null
                leave(Screen.Compose)
                snack("Sent")
                onDone()
                d.threadId?.let { reloadThread(it) }
                loadFolder()
                if (nt != null) loadTracked()
            } finally { sending = false }
        }
    }

    override fun addFiles(uris: List<Uri>) {
        val cr = app.contentResolver
        val files = uris.map { uri ->
            var name = uri.lastPathSegment ?: "file"
            var size = 0L
            cr.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)?.use { c ->
                if (c.moveToFirst()) { name = c.getString(0) ?: name; size = c.getLong(1) }
            }
            LocalFile(uri.toString(), name, cr.getType(uri) ?: "application/octet-stream", size)
        }
        updateDraft { it.copy(attachments = it.attachments + files) }
    }

    override fun checkDraft(d: Draft): String? {
        val all = Mime.parseAddresses(d.to) + Mime.parseAddresses(d.cc) + Mime.parseAddresses(d.bcc)
        if (all.isEmpty()) return "Add at least one recipient"
        return all.firstOrNull { !Mime.validEmail(it.email) }?.let { "Not a valid address: ${it.email}" }
    }

    // ── Tracking ──────────────────────────────────────────────────
    private fun trackOfId(gmailId: String): Tracked? =
        tracked.firstOrNull { it.gmailId == gmailId }
            ?: settings.trackFor(gmailId)?.let { tid -> tracked.firstOrNull { it.id == tid } }

    override fun trackOf(t: ThreadSummary): Tracked? = t.messageIds.firstNotNullOfOrNull { trackOfId(it) }
    override fun trackOf(m: Message): Tracked? = trackOfId(m.id)

    override fun setTracking(id: String, on: Boolean) {
        launch {
            tracker.setTracking(id, on)
            trackedOne = tracker.detail(id)
            snack(if (on) "Tracking resumed" else "Tracking stopped")
            loadTracked()
        }
    }

    override suspend fun trackerLogin(pin: String): String? {
        val err = try { tracker.login(pin) } catch (e: CancellationException) { throw e } catch (e: Exception) { friendly(e) }
        trackerSignedIn = tracker.signedIn
        if (err == null) {
            accounts.forEach { a -> runCatching { tracker.addAccount(a.email, a.name) } }
            loadTracked()
        }
        return err
    }

    override fun trackerLogout() {
        tracker.signOut()
        trackerSignedIn = false
        tracked = emptyList()
    }

    override fun loadTracked() {
        val acc = current ?: return
        if (!tracker.signedIn) return
        trackedLoading = true
        viewModelScope.launch {
            try {
                tracked = tracker.list(acc.email); trackedError = null
            } catch (e: CancellationException) { throw e } catch (e: Exception) { trackedError = friendly(e) }
            trackerSignedIn = tracker.signedIn
            trackedLoading = false
        }
    }

    override fun openTracked(id: String) {
        push(Screen.TrackedOne(id))
        trackedOne = null; trackedError = null; trackedLoading = true
        viewModelScope.launch {
            try {
                trackedOne = tracker.detail(id)
            } catch (e: CancellationException) { throw e } catch (e: Exception) { trackedError = friendly(e) }
            trackedLoading = false
        }
    }

    override fun markOpen(id: String, index: Int, real: Boolean) {
        launch {
            tracker.markOpen(id, index, real)
            trackedOne = tracker.detail(id)
        }
    }

    fun openFromNotification(trackId: String?, trackAcct: String?, threadId: String?, threadAcct: String?) {
        val acct = trackAcct ?: threadAcct
        if ((trackId ?: threadId) == null) return
        if (acct != null && acct != current?.email) switchTo(acct)
        if (trackId != null) openTracked(trackId) else if (threadId != null) {
            if (folder.labelId == "DRAFT") openFolder(Folder("INBOX", "Inbox"))
            openThread(threadId)
        }
    }

    // ── Settings ──────────────────────────────────────────────────
    override fun signature(email: String) = store.signature(email)
    override fun setSignature(email: String, s: String) { store.setSignature(email, s); snack("Signature saved") }

    override fun savePrefs() {
        settings.trackByDefault = prefs.trackByDefault
        settings.notifyOpens = prefs.notifyOpens
        settings.notifyMail = prefs.notifyMail
        settings.lockOn = prefs.lockOn
        settings.theme = prefs.theme
        settings.swipeRight = prefs.swipeRight
        settings.swipeLeft = prefs.swipeLeft
        settings.density = prefs.density
    }

    override fun lockNow() { lockRequests++ }

    override suspend fun download(a: Attachment): File {
        val acc = current ?: throw AuthException("Google sign-in is needed")
        val bytes = gmail(acc.email).attachment(a.messageId, a.attachmentId)
        return withContext(Dispatchers.IO) {
            File(File(app.cacheDir, "attachments").apply { mkdirs() }, a.filename.replace('/', '_'))
                .apply { writeBytes(bytes) }
        }
    }
}
