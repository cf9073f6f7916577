package com.obtetra.glimpse.ui

import com.obtetra.glimpse.data.Account

/** Mark a thread read/unread, then reload the labels so the unread counts
 *  change; errors become a snack. */
internal suspend fun setRead(
    model: MailViewModel,
    acc: Account,
    id: String,
    read: Boolean,
) = try {
    // Read means the UNREAD label is absent, so marking read removes it.
    if (read) model.gmail(acc.email).modifyThread(id, remove = listOf("UNREAD"))
    else model.gmail(acc.email).modifyThread(id, add = listOf("UNREAD"))
    // Reached only when the modify call succeeded.
    model.loadLabels()   // unread folders' counts change
} catch (e: Exception) { model.snack(friendly(e)) }
