package com.obtetra.glimpse.data

import android.accounts.Account
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

import com.google.android.gms.auth.GoogleAuthUtil
import com.google.android.gms.auth.api.identity.AuthorizationRequest
import com.google.android.gms.auth.api.identity.Identity
import com.google.android.gms.common.api.Scope

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.tasks.await

/**
 * Asks Google for every scope the app needs in one authorization request and
 * hands back either a token, a consent screen to launch, or a failure.
 */
object Auth {

    val SCOPES: List<String> = listOf(
        "https://www.googleapis.com/auth/gmail.modify",
        // identity: what lets us know the address we hold the grant for
        "https://www.googleapis.com/auth/userinfo.email",
        "https://www.googleapis.com/auth/userinfo.profile",
        "openid",
    )

    /** Build the request once so the launch and the read-back can never disagree. */
    fun request(email: String): AuthorizationRequest =
        AuthorizationRequest.builder()
            .setRequestedScopes(SCOPES.map { Scope(it) })
            .setAccount(Account(email, "com.google"))
            .build()

    sealed class Result {
        /** The token is ready to use — no screen is needed at all. */
        data class Token(val token: String) : Result()
        /** This one must be taken on screen; launch the intent and call [fromIntent]. */
        data class NeedsConsent(val intent: PendingIntent) : Result()
        data class Failed(val message: String) : Result()
    }

    /**
     * Asks for the token. When there is already a grant that covers everything,
     * the result is here with no screen; otherwise the consent screen's intent
     * comes back, and launching it is the caller's business.
     */
    suspend fun authorize(ctx: Context, email: String): Result = try {
        // Inside run, authorize resolves to the client's method taking the request, not this
        // function. await suspends until the task finishes and rethrows its failure into the catch
        // below.
        val result = Identity.getAuthorizationClient(ctx).run { authorize(request(email)).await() }
        val pending = result.pendingIntent
        when {
            // A resolution is checked first, so a result that asks for the screen goes to consent
            // even if a token is also present.
            result.hasResolution() && pending != null -> Result.NeedsConsent(pending)
            // This is also reached when a resolution is reported but its intent is null.
            !result.accessToken.isNullOrEmpty() -> Result.Token(result.accessToken!!)
            else -> Result.Failed("Google gave no access")
        }
    } catch (e: Exception) {
        // An exception with no message is reported by its class name.
        Result.Failed(e.message ?: e.javaClass.simpleName)
    }

    /** Reads the answer out of the result of the consent screen we launched. */
    fun fromIntent(ctx: Context, data: Intent?): Result = try {
        val result = Identity.getAuthorizationClient(ctx).getAuthorizationResultFromIntent(data)
        when {
            !result.accessToken.isNullOrEmpty() -> Result.Token(result.accessToken!!)
            else -> Result.Failed("No access was given")
        }
    } catch (e: Exception) {
        // An exception with no message, including one from a null data, is reported as Cancelled.
        Result.Failed(e.message ?: "Cancelled")
    }

    /**
     * Removes the cached token, so the next call goes back through the consent
     * screen.
     */
    suspend fun clear(ctx: Context, token: String) = withContext(Dispatchers.IO) {
        try {
            // clearToken blocks, which is why this runs on the IO dispatcher.
            GoogleAuthUtil.clearToken(ctx, token)
        } catch (_: Exception) {
            // Failing to clear is ignored.
        }
    }
}
