// Stand-in for the Google sign-in SDK's authorization API (see GoogleAuthUtil.kt in stubs/gms): the first request
// for an account answers with a consent screen; that screen's OK result (its data naming the account in
// "authAccount") grants the account, and later requests get the token at once.
package com.google.android.gms.auth.api.identity

import android.accounts.Account
import android.accounts.AccountManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.google.android.gms.auth.GoogleAuthUtil
import com.google.android.gms.common.api.Scope
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

object Identity {
    @JvmStatic
    fun getAuthorizationClient(ctx: Context) = AuthorizationClient(ctx.applicationContext)
}

class AuthorizationRequest(val requestedScopes: List<Scope>, val account: Account?) {
    class Builder {
        private var scopes: List<Scope> = emptyList()
        private var account: Account? = null
        fun setRequestedScopes(s: List<Scope>) = apply { scopes = s }
        fun setAccount(a: Account) = apply { account = a }
        fun build() = AuthorizationRequest(scopes, account)
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}

class AuthorizationResult(val accessToken: String?, val pendingIntent: PendingIntent?) {
    fun hasResolution() = pendingIntent != null
}

class AuthorizationClient(private val ctx: Context) {
    fun authorize(request: AuthorizationRequest): Task<AuthorizationResult> {
        val email = request.account?.name
            ?: return Tasks.forException(IllegalArgumentException("No account given"))
        if (GoogleAuthUtil.prefs(ctx).getBoolean("granted:$email", false)) {
            return Tasks.forResult(AuthorizationResult(GoogleAuthUtil.token(ctx, email), null))
        }
        val consent = Intent(CONSENT).setPackage(ctx.packageName).putExtra(AccountManager.KEY_ACCOUNT_NAME, email)
        val pending = PendingIntent.getActivity(ctx, email.hashCode(), consent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        return Tasks.forResult(AuthorizationResult(null, pending))
    }

    fun getAuthorizationResultFromIntent(data: Intent?): AuthorizationResult {
        val email = data?.getStringExtra(AccountManager.KEY_ACCOUNT_NAME)
            ?: throw IllegalStateException("No access was given")
        GoogleAuthUtil.prefs(ctx).edit().putBoolean("granted:$email", true).apply()
        return AuthorizationResult(GoogleAuthUtil.token(ctx, email), null)
    }

    companion object {
        /** The action of the consent screen's intent, which the host answers. */
        const val CONSENT = "com.google.android.gms.auth.CONSENT"
    }
}
