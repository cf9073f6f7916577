// In-memory replacement for the mail-tracking back-end: PIN sign-in, tracked mails, open pixel and open events.
package glimpse.stubs

import com.sun.net.httpserver.HttpExchange
import java.util.Base64
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

private val GIF = Base64.getDecoder().decode("R0lGODlhAQABAIAAAAAAAP///yH5BAEAAAAALAAAAAABAAEAAAIBRAA7")

class Open(val t: Long, val dev: String, var kind: String = "real", var why: String = "",
           val city: String = "", val region: String = "", val country: String = "", val via: String = "direct") {
    fun json() = JSONObject().put("t", t).put("city", city).put("region", region).put("country", country)
        .put("dev", dev).put("via", via).put("kind", kind).put("why", why)
}

class Item(val id: String, val account: String, val subject: String, val to: List<String>, var sent: Long,
           var track: Boolean, val source: String, var msg: String = "", var thread: String = "") {
    val opens = mutableListOf<Open>()
    fun json(toList: Boolean) = JSONObject().put("id", id).put("subject", subject)
        .put("to", if (toList) JSONArray(to) else to.joinToString(", ")).put("acct_email", account).put("sent", sent)
        .put("n", opens.count { it.kind == "real" }).put("m", opens.count { it.kind != "real" })
        .put("last", opens.maxOfOrNull { it.t } ?: 0).put("first", opens.minOfOrNull { it.t } ?: 0)
        .put("track", track).put("msg", msg).put("thread", thread).put("source", source)
}

class TrackerServer(port: Int = 0, var pin: String = "4242") {
    val accounts = LinkedHashMap<String, String>()
    val items = mutableListOf<Item>()
    val sessions = mutableSetOf<String>()
    private val server = serve(port, ::handle)
    val port get() = server.address.port
    fun stop() = server.stop(0)
    fun item(id: String) = items.first { it.id == id }

    fun seed(s: JSONObject) {
        pin = s.getString("pin")
        objs(s.optJSONArray("accounts")).forEach { accounts[it.getString("email").lowercase()] = it.optString("name") }
        objs(s.optJSONArray("emails")).forEach { e ->
            items += Item(e.getString("id"), e.getString("account").lowercase(), e.getString("subject"), strs(e.optJSONArray("to")),
                ms(e.getString("sent")), e.optBoolean("track", true), e.optString("source", "glimpse-app")).apply {
                objs(e.optJSONArray("opens")).mapTo(opens) {
                    Open(ms(it.getString("t")), it.optString("dev"), it.optString("kind", "real"), it.optString("why"),
                        it.optString("city"), it.optString("region"), it.optString("country"), it.optString("via", "direct"))
                }
                opens.sortBy { it.t }
            }
        }
    }

    private fun handle(x: HttpExchange): Unit = synchronized(this) {
        val p = x.requestURI.path
        if (p.startsWith("/i/")) {
            val ua = x.requestHeaders.getFirst("User-Agent") ?: ""
            items.find { "/i/${it.id}.gif" == p && it.track }?.opens?.add(Open(System.currentTimeMillis(),
                listOf("Android", "iPhone", "iPad", "Windows", "Mac", "Linux").firstOrNull { it in ua } ?: "Unknown"))
            x.responseHeaders.set("Cache-Control", "no-store")
            return x.reply(200, GIF, "image/gif")
        }
        if (p == "/api/login") {
            if (x.json().optString("pin") != pin) return x.reply(401, JSONObject().put("error", "Wrong PIN"))
            val sid = UUID.randomUUID().toString().replace("-", "")
            sessions += sid
            x.responseHeaders.add("Set-Cookie", "mt_s=$sid; Path=/")
            return x.reply(200, JSONObject().put("ok", true))
        }
        val sid = Regex("mt_s=([^;\\s]+)").find(x.requestHeaders.getFirst("Cookie") ?: "")?.groupValues?.get(1)
        if (sid !in sessions) return x.reply(401, JSONObject().put("error", "Not signed in"))
        val b = if (x.requestMethod == "POST") x.json() else JSONObject()
        val ok = JSONObject().put("ok", true)
        val out = when {
            p == "/api/emails" -> JSONObject()
                .put("accounts", JSONArray(accounts.keys.map { JSONObject().put("email", it).put("name", accounts[it]).put("status", "active") }))
                .put("emails", JSONArray(items.sortedByDescending { it.sent }.map { it.json(false) }))
            p == "/api/accounts" && b.optString("op") == "add" -> ok.also { accounts[b.getString("email").lowercase()] = b.optString("name") }
            p == "/api/t/new" -> {
                val i = Item((1..12).map { "abcdefghijklmnopqrstuvwxyz0123456789".random() }.joinToString(""),
                    b.getString("account").lowercase(), b.optString("subject"), strs(b.optJSONArray("to")) + strs(b.optJSONArray("cc")),
                    System.currentTimeMillis(), b.optBoolean("track", true), b.optString("source"))
                items += i
                JSONObject().put("id", i.id).put("track", i.track)
                    .put("html", "<img width=\"1\" height=\"1\" alt=\"\" data-mt=\"1\" src=\"https://img.mailtrack.example/i/${i.id}.gif\">")
            }
            p == "/api/t/update" -> ok.also {
                for (u in objs(b.optJSONArray("items"))) items.find { it.id == u.optString("id") }?.apply {
                    msg = u.optString("msg", msg); thread = u.optString("thread", thread); sent = u.optLong("sent", sent)
                }
            }
            p.startsWith("/api/email/") -> item(p.substringAfterLast('/')).let { i ->
                if (b.has("mark")) i.opens[b.getInt("mark")].apply { kind = b.getString("as"); why = "marked by you" }
                if (b.has("track")) i.track = b.getBoolean("track")
                JSONObject().put("email", i.json(true).put("opens", JSONArray(i.opens.map { it.json() })))
            }
            else -> throw NoSuchElementException()
        }
        x.reply(200, out)
    }
}
