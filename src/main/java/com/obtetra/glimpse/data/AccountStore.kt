/*
 * Persists the account list as a single JSON array string in private preferences, alongside the
 * current account's email and per-account signatures. Upsert and remove read the whole list, edit
 * it in memory and write it all back through save.
 */
package com.obtetra.glimpse.data

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

class AccountStore(ctx: Context) {
    private val prefs = ctx.getSharedPreferences("accounts", Context.MODE_PRIVATE)

    fun all(): List<Account> {
        // A missing or malformed stored string yields an empty list rather than throwing.
        val arr = runCatching { JSONArray(prefs.getString("list", "[]")) }.getOrElse { JSONArray() }
        return (0 until arr.length()).map { arr.getJSONObject(it) }.map {
            Account(it.optString("email"), it.optString("name"), it.optString("photo"))
        }
    }

    fun save(list: List<Account>) {
        val arr = JSONArray(list.map {
            JSONObject().put("email", it.email).put("name", it.name).put("photo", it.photoUrl)
        })
        prefs.edit().putString("list", arr.toString()).apply()
    }

    fun upsert(a: Account) {
        val list = all().toMutableList()
        // Emails match case-insensitively, so re-adding a differently cased address replaces the
        // entry.
        val i = list.indexOfFirst { it.email.equals(a.email, true) }
        if (i >= 0) list[i] = a else list.add(a)
        save(list)
    }

    fun remove(email: String) = save(all().filterNot { it.email.equals(email, true) })

    var current: String?
        get() = prefs.getString("current", null)
        set(v) = prefs.edit().putString("current", v).apply()

    /** Per-account signature. Empty = none. */
    fun signature(email: String): String =
        prefs.getString("sig:" + email.lowercase(Locale.ROOT), "") ?: ""

    /**
     * The signature key uses the lowercased email, matching the case-insensitive lookups above.
     */
    fun setSignature(email: String, s: String) =
        prefs.edit().putString("sig:" + email.lowercase(Locale.ROOT), s).apply()
}
