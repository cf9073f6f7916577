package com.obtetra.glimpse.ui

import com.obtetra.glimpse.data.Auth

/** Stores the consent Intent of a result that needs the user's consent. */
fun MailViewModel.applyNeedsConsent(r: Auth.Result.NeedsConsent) {
    consent = r.intent
}
