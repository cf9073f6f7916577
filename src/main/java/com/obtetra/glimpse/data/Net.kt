package com.obtetra.glimpse.data

import java.net.HttpURLConnection
import java.net.URL

/**
 * One HTTP call over HttpURLConnection. The JVM system property `glimpse.hosts`
 * ("host=127.0.0.1:port,…") sends the named hosts to addresses on this machine over plain HTTP;
 * unset, every URL is called as written.
 */
object Net {
    class Resp(val code: Int, val text: String, val body: ByteArray, val headers: Map<String, List<String>>)

    private fun route(url: String): String {
        val u = URL(url)
        val to = System.getProperty("glimpse.hosts").orEmpty().split(',')
            .firstOrNull { it.substringBefore('=').trim() == u.host }?.substringAfter('=')?.trim()
            ?: return url
        return "http://$to" + url.substringAfter(u.authority)
    }

    fun call(
        url: String, method: String = "GET", headers: Map<String, String> = emptyMap(),
        body: ByteArray? = null, type: String? = null, timeoutMs: Int = 30000,
    ): Resp {
        val c = URL(route(url)).openConnection() as HttpURLConnection
        try {
            c.requestMethod = method
            c.connectTimeout = timeoutMs
            c.readTimeout = timeoutMs
            c.instanceFollowRedirects = true
            headers.forEach { (k, v) -> c.setRequestProperty(k, v) }
            if (body != null) {
                if (type != null) c.setRequestProperty("Content-Type", type)
                c.doOutput = true
                c.outputStream.use { it.write(body) }
            }
            val code = c.responseCode
            val bytes = (if (code >= 400) c.errorStream else c.inputStream)?.use { it.readBytes() } ?: ByteArray(0)
            return Resp(code, String(bytes, Charsets.UTF_8), bytes, c.headerFields.filterKeys { it != null })
        } finally {
            c.disconnect()
        }
    }
}
