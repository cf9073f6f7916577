/*
 * Calls the app's Gmail and Tracker clients directly against the replacements, with no UI, to
 * check paging, token refresh, tracker sessions and JSON parsing. A Gmail client takes a token
 * supplier, called for each request, and a callback that receives a token the server refused; the
 * tests use that supplier to change mailbox state between requests. Each test gets its own
 * replacements, started when the class is built and stopped after the test.
 */
package com.obtetra.glimpse.data

import glimpse.stubs.Replacements
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The app's Gmail and tracker clients against the replacements in stubs/. */
@RunWith(RobolectricTestRunner::class)
class ClientTest {
    /**
     * JUnit builds a new instance per test, so each test starts fresh replacements.
     */
    private val stubs = Replacements.start()
    private val alice = Gmail({ "stub-0-alice@example.com" }, {})
    private val me = setOf("alice@example.com")

    @After fun stop() = stubs.stop()

    @Test fun threadsPageAndSkipAThreadThatVanished() = runBlocking {
        // A page of two, then the rest; `next` is the cursor for the following page and is null on
        // the last one.
        val first = alice.threads("INBOX", null, null, me, max = 2)
        assertEquals(2, first.threads.size)
        val rest = alice.threads("INBOX", null, first.next, me, max = 50)
        assertNull(rest.next)
        val all = first.threads + rest.threads
        // No thread id repeats across the pages.
        assertEquals(all.size, all.map { it.id }.toSet().size)
        // The newest thread is deleted after the listing and before its metadata is fetched: it is skipped
        val box = stubs.gmail.mailbox("alice@example.com")!!
        var calls = 0
        // Call 1 lists the page and call 2 fetches the listed thread's metadata; deleting that
        // thread in between makes the fetch miss.
        val g = Gmail({ if (++calls == 2) box.messages.removeAll { it.threadId == all[0].id }; "stub-0-alice@example.com" }, {})
        val page = g.threads("INBOX", null, null, me, max = 1)
        // The missing thread is dropped, yet the page still returns a cursor so listing can go on.
        assertTrue(page.threads.isEmpty() && page.next != null)
    }

    @Test fun unauthorizedRetriesOnceWithAFreshToken() = runBlocking {
        var token = "expired"
        val failed = mutableListOf<String>()
        // On a 401 the callback gets the refused token and swaps in a fresh one; the client then
        // asks the supplier again.
        val g = Gmail({ token }, { failed += it; token = "stub-1-alice@example.com" })
        assertEquals("alice@example.com", g.profile().getString("emailAddress"))
        // The retry succeeded, so the callback ran exactly once.
        assertEquals(listOf("expired"), failed)
        try {
            // A token that is never accepted fails again after the single retry, and the error
            // carries the HTTP status.
            Gmail({ "nobody" }, {}).profile(); fail()
        } catch (e: HttpError) { assertEquals(401, e.code) }
    }

    @Test fun trackerKeepsTheSessionAndListsByAccountNewestFirst() = runBlocking {
        val tr = Tracker(RuntimeEnvironment.getApplication())
        tr.login("4242")
        // Login keeps the session as an mt_s cookie.
        assertTrue(Tracker.cookie(RuntimeEnvironment.getApplication())!!.matches(Regex("mt_s=[^;]+")))
        // The account is matched regardless of case and returned lower-cased.
        val list = tr.list("ALICE@example.com")
        assertTrue(list.isNotEmpty() && list.all { it.account == "alice@example.com" })
        assertEquals(list.sortedByDescending { it.sent }, list)
        assertTrue(tr.list("bob@example.com").isEmpty())
        val t = list.first { it.opens > 0 }
        val d = tr.detail(t.id)
        // Opens in the detail are newest first by time.
        assertEquals(d.opens.sortedByDescending { it.t }, d.opens)
        assertEquals(t.id, d.item.id)
    }

    @Test fun parseTrackedReadsShortAndLongKeys() {
        val tr = Tracker(RuntimeEnvironment.getApplication())
        // Short keys map to fields and the account is lower-cased; fields left out, such as
        // "track", take defaults.
        val short = tr.parseTracked(JSONObject("""{"id":"a","s":"Hi","a":"Ann@X.com","t":5,"n":2,"m":1,"l":9,"f":6,"k":0,"g":"g1","th":"t1"}"""))
        assertEquals(Tracked("a", "Hi", "", "ann@x.com", 5, 2, 1, 9, 6, false, "g1", "t1"), short)
        // Long keys map to the same fields; counts missing here default to 0, and "source" fills
        // the last field.
        val long = tr.parseTracked(JSONObject("""{"id":"b","subject":"Yo","acct_email":"b@x.com","sent":7,"last":8,"first":7,"track":true,"msg":"g2","thread":"t2","source":"web"}"""))
        assertEquals(Tracked("b", "Yo", "", "b@x.com", 7, 0, 0, 8, 7, true, "g2", "t2", "web"), long)
    }
}
