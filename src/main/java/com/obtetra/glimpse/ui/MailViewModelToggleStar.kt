package com.obtetra.glimpse.ui

import com.obtetra.glimpse.data.Account

/** Toggle the star on a thread. Starring marks the newest message when its id
 *  is known and falls back to the thread-level call otherwise; unstarring
 *  always works on the thread. */
internal suspend fun toggleStar(
    model: MailViewModel,
    acc: Account,
    id: String,
    threadIndex: Int,
    now: Boolean,
) = try {
    if (now) {
        // The open thread's newest message counts only if it is this thread; an out-of-range
        // threadIndex yields null.
        val msgId = (model.thread?.takeIf { it.id == id }?.messages?.lastOrNull()?.id
            // No loaded thread = no message id; the list may know it.
            ?: model.threads.getOrNull(threadIndex)?.lastMessageId)
        // Without a message id the whole thread gets starred.
        if (msgId != null) model.gmail(acc.email).modifyMessage(msgId, add = listOf("STARRED"))
        else model.gmail(acc.email).modifyThread(id, add = listOf("STARRED"))
    } else model.gmail(acc.email).modifyThread(id, remove = listOf("STARRED"))
    // Unstarring while in the Starred view removes the row.
    if (model.folder.labelId == "STARRED" && !now) model.removeRow(id) else Unit
} catch (e: Exception) { model.snack(friendly(e)) }
