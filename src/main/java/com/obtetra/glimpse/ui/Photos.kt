/*
 * Fetches remote images on the IO dispatcher, decodes them into Compose bitmaps, and memoizes each
 * URL's outcome in one shared map, where null marks a failed or blank load.
 */
package com.obtetra.glimpse.ui

import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import com.obtetra.glimpse.data.Net
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object Photos {
    private val cache = HashMap<String, ImageBitmap?>()

    /** Loads an image, asking sized URLs for the 128px variant; results, failures included, are cached. */
    suspend fun load(url: String): ImageBitmap? {
        if (url.isBlank()) return null
        // containsKey rather than a null check, so a cached failure returns null at once instead
        // of downloading again.
        synchronized(cache) { if (cache.containsKey(url)) return cache[url] }
        val bitmap = withContext(Dispatchers.IO) {
            try {
                // For example, a URL ending "=s512-c" is requested as "=s128-c", while the cache
                // key stays the original URL.
                val small = url.replace(Regex("=s\\d+-c$"), "=s128-c")
                val resp = Net.call(small, timeoutMs = 15000)
                if (resp.code == 200) {
                    BitmapFactory.decodeByteArray(resp.body, 0, resp.body.size)?.asImageBitmap()
                } else null
            } catch (_: Exception) {
                null
            }
        }
        synchronized(cache) { cache[url] = bitmap }
        return bitmap
    }
}
