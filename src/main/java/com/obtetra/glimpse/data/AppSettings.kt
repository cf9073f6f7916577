/*
 * Stores app-wide preferences in one private preferences file. Each property reads with a fixed
 * default and writes asynchronously via apply. Tracking ids are kept in the same file under
 * per-message keys.
 */
package com.obtetra.glimpse.data

import android.content.Context

/**
 * Client-side app preferences: tracking default, notifications, lock, theme,
 * swipe actions and density.
 */
class AppSettings(ctx: Context) {
    private val prefs = ctx.getSharedPreferences("app", Context.MODE_PRIVATE)

    /** Whether tracking is on by default. */
    var trackByDefault: Boolean
        get() = prefs.getBoolean("track_default", true)
        set(v) = prefs.edit().putBoolean("track_default", v).apply()

    var notifyOpens: Boolean
        get() = prefs.getBoolean("notify_opens", true)
        set(v) = prefs.edit().putBoolean("notify_opens", v).apply()

    /**
     * Mail notifications default to off, unlike open notifications above.
     */
    var notifyMail: Boolean
        get() = prefs.getBoolean("notify_mail", false)
        set(v) = prefs.edit().putBoolean("notify_mail", v).apply()

    /**
     * Lock starts enabled until the user turns it off.
     */
    var lockOn: Boolean
        get() = prefs.getBoolean("lock_on", true)
        set(v) = prefs.edit().putBoolean("lock_on", v).apply()

    var theme: Int
        get() = prefs.getInt("theme_mode", 0)
        set(v) = prefs.edit().putInt("theme_mode", v).apply()

    /** Swipe actions, e.g. "archive" or "delete". */
    var swipeRight: String
        get() = prefs.getString("swipe_right", "archive") ?: "archive"
        set(v) = prefs.edit().putString("swipe_right", v).apply()

    /**
     * A stored null falls back to the same default as a missing key.
     */
    var swipeLeft: String
        get() = prefs.getString("swipe_left", "delete") ?: "delete"
        set(v) = prefs.edit().putString("swipe_left", v).apply()

    /**
     * Kept as a raw int defaulting to 0, like theme.
     */
    var density: Int
        get() = prefs.getInt("density", 0)
        set(v) = prefs.edit().putInt("density", v).apply()

    /** Tracking id remembered per Gmail id. */
    fun trackFor(gmailId: String): String? = prefs.getString("trk:" + gmailId, null)
    /**
     * Overwrites any earlier tracking id for the same Gmail id; trackFor reads it back.
     */
    fun rememberTrack(gmailId: String, trackId: String) =
        prefs.edit().putString("trk:" + gmailId, trackId).apply()
}
