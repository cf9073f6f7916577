/*
 * Defines the state-and-actions contract that the mail screens rely on: read-only properties
 * expose accounts, thread lists, the open thread, tracking data and busy or error flags, and the
 * functions are the actions that change them. Only searchQuery and draft are var, so they are the
 * only state callers can assign directly; everything else changes through the action functions.
 */
package com.obtetra.glimpse.ui

import android.net.Uri
import com.obtetra.glimpse.data.Account
import com.obtetra.glimpse.data.Attachment
import com.obtetra.glimpse.data.Draft
import com.obtetra.glimpse.data.Label
import com.obtetra.glimpse.data.Message
import com.obtetra.glimpse.data.SendAs
import com.obtetra.glimpse.data.ThreadDetail
import com.obtetra.glimpse.data.ThreadSummary
import com.obtetra.glimpse.data.Tracked
import com.obtetra.glimpse.data.TrackedDetail
import java.io.File
import java.io.IOException

/**
 * Contratto dello stato UI.
 */
interface MailUi {
    // ── Dati ───────────────────────────────────────────────────────
    val accounts: List<Account>
    val current: Account?
    val threads: List<ThreadSummary>
    val counts: Map<String, Int>
    val hasMore: Boolean
    val loadingMore: Boolean
    val searchResults: List<ThreadSummary>
    val refreshing: Boolean
    /**
     * The open folder; its key falls back from labelId to "q:" plus query, so Folder(null,
     * "Tutti") gets key "q:all" and Folder(null, "Cerca", "is:unread") gets "q:is:unread".
     */
    val folder: Folder
    val selected: List<String>
    val thread: ThreadDetail?
    val threadLoading: Boolean
    val threadError: String?
    val labels: List<Label>
    /** Sorted by name. */
    val userLabels: List<Label>
    val sendAs: List<SendAs>
    val deviceSecure: Boolean
    val tracked: List<Tracked>
    val trackerSignedIn: Boolean
    val trackedOne: TrackedDetail?
    val trackedLoading: Boolean
    val trackedError: String?
    val error: String?
    val loading: Boolean
    val sending: Boolean
    val addingAccount: Boolean

    // ── Stato UI di navigazione ───────────────────────────────────
    val screen: Screen
    var searchQuery: String?
    val searched: Boolean
    val searching: Boolean
    var draft: Draft?
    val prefs: UiPrefs

    // ── Azioni ─────────────────────────────────────────────────────
    fun snack(text: String, action: String? = null, onAction: (() -> Unit)? = null)
    fun back(): Boolean
    fun push(s: Screen)
    fun openFolder(f: Folder)
    fun loadFolder(pull: Boolean = false)
    fun loadMore()
    fun search(q: String)
    fun openThread(id: String)
    fun toggleStar(id: String)
    fun toggleSelect(id: String)
    /**
     * quiet defaults to false here, as it does on trash and spam.
     */
    fun archive(id: String, quiet: Boolean = false)
    fun trash(id: String, quiet: Boolean = false)
    fun moveToInbox(id: String)
    fun deleteForever(id: String)
    fun restore(id: String)
    fun spam(id: String, quiet: Boolean = false)
    fun setRead(id: String, read: Boolean)
    fun bulk(action: String)
    fun requestAddAccount()
    fun switchTo(email: String)
    fun removeAccount(email: String)

    fun lockNow()
    fun reply(m: Message, all: Boolean)
    fun forward(m: Message)
    fun compose(to: String = "", subject: String = "", body: String = "")
    fun closeCompose(save: Boolean)
    /** Applies a change to the open draft, if there is one. */
    fun updateDraft(f: (Draft) -> Draft)
    /**
     * Reports completion through the onDone callback rather than suspending, unlike trackerLogin
     * and download.
     */
    fun send(d: Draft, onDone: () -> Unit)
    fun discardDraft()
    fun addFiles(uris: List<Uri>)
    fun checkDraft(d: Draft): String?
    fun setLabels(id: String, add: List<String>, remove: List<String>)
    /**
     * Overloaded for a thread summary and for a single message; both return a nullable Tracked.
     */
    fun trackOf(t: ThreadSummary): Tracked?
    fun trackOf(m: Message): Tracked?
    fun setTracking(id: String, on: Boolean)
    suspend fun trackerLogin(pin: String): String?
    fun trackerLogout()
    fun loadTracked()
    fun openTracked(id: String)
    fun markOpen(id: String, index: Int, real: Boolean)
    fun signature(email: String): String
    fun setSignature(email: String, s: String)
    fun savePrefs()
    /**
     * The annotation declares these exceptions for Java callers; Kotlin callers are not forced to
     * catch AuthException or IOException and must handle them by choice.
     */
    @Throws(AuthException::class, IOException::class)
    suspend fun download(a: Attachment): File
}
