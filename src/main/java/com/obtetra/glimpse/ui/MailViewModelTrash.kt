package com.obtetra.glimpse.ui

import com.obtetra.glimpse.data.Account

/** Move a thread out of Trash; errors become a snack. */
internal suspend fun untrash(model: MailViewModel, acc: Account, id: String) =
    try {
        // Failures only show a snack; nothing is reloaded afterwards.
        model.gmail(acc.email).untrashThread(id)
    } catch (e: Exception) { model.snack(friendly(e)) }
