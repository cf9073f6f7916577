// Stand-in for the Google sign-in SDK (play-services-auth), which needs the Google Play services app: only what
// data/Auth.kt calls. Grants and token generations live in the app's own SharedPreferences ("gms_stub").
package com.google.android.gms.auth

import android.content.Context

object GoogleAuthUtil {
    /** Forgets a token: the next authorization of its account hands out a new one. */
    @JvmStatic
    fun clearToken(ctx: Context, token: String) {
        val email = Regex("^stub-\\d+-(.+)$").find(token)?.groupValues?.get(1) ?: return
        val p = prefs(ctx)
        p.edit().putInt("gen:$email", p.getInt("gen:$email", 0) + 1).apply()
    }

    internal fun prefs(ctx: Context) = ctx.getSharedPreferences("gms_stub", Context.MODE_PRIVATE)

    /** Access tokens name their account, so the Gmail replacement knows whose mailbox is asked. */
    internal fun token(ctx: Context, email: String) = "stub-${prefs(ctx).getInt("gen:$email", 0)}-$email"
}
