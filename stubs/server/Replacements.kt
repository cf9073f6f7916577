// Starts the in-memory Gmail and tracker replacements from stubs/seed.json and points glimpse.hosts at them.
package glimpse.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

class Replacements(val gmail: GmailServer, val tracker: TrackerServer) {
    val hosts get() = "gmail.googleapis.com=127.0.0.1:${gmail.port},www.googleapis.com=127.0.0.1:${gmail.port}," +
        "img.mailtrack.example=127.0.0.1:${tracker.port}"

    fun stop() { gmail.stop(); tracker.stop(); System.clearProperty("glimpse.hosts") }

    companion object {
        fun start(): Replacements {
            val s = JSONObject(File("stubs/seed.json").readText())
            val r = Replacements(GmailServer().apply { seed(s.getJSONArray("accounts")) },
                TrackerServer().apply { seed(s.getJSONObject("tracker")) })
            for (i in r.tracker.items) if (i.msg.isEmpty()) r.gmail.mailbox(i.account)?.messages
                ?.lastOrNull { "SENT" in it.labels && it.h("Subject") == i.subject }?.let { i.msg = it.id; i.thread = it.threadId }
            System.setProperty("glimpse.hosts", r.hosts)
            return r
        }
    }
}

internal fun serve(port: Int, h: (HttpExchange) -> Unit): HttpServer =
    HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
        createContext("/") { x ->
            try { h(x) } catch (e: NoSuchElementException) { x.reply(404, JSONObject().put("error", "Not found")) }
            catch (e: Exception) { x.reply(500, JSONObject().put("error", e.toString())) }
        }
        executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
        start()
    }

internal fun HttpExchange.reply(code: Int, body: Any = "", type: String = "application/json") {
    val b = if (body is ByteArray) body else body.toString().toByteArray()
    responseHeaders.set("Content-Type", type)
    sendResponseHeaders(code, if (b.isEmpty()) -1 else b.size.toLong())
    responseBody.write(b)
    close()
}

internal fun HttpExchange.query() = (requestURI.rawQuery ?: "").split('&').filter { it.isNotEmpty() }
    .groupBy({ URLDecoder.decode(it.substringBefore('='), "UTF-8") }, { URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") })

internal fun HttpExchange.json() = JSONObject(String(requestBody.readBytes()).ifBlank { "{}" })
internal fun objs(a: JSONArray?) = (0 until (a?.length() ?: 0)).map { a!!.getJSONObject(it) }
internal fun strs(a: JSONArray?) = (0 until (a?.length() ?: 0)).map { a!!.getString(it) }
internal fun ms(iso: String) = java.time.Instant.parse(iso).toEpochMilli()
