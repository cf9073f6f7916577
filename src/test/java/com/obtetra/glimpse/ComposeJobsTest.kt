/*
 * Drives compose, reply, forward, drafts and attachments through the running activity, then checks
 * what the Gmail replacement stored by reading headers and MIME parts of the delivered messages.
 * Every test signs in first, then acts only through on-screen nodes found by text or content
 * description, and ends by waiting on the mailbox state. The helpers carry the shared rules: text
 * fields are addressed by their position on screen, the overflow menu is found by elimination, and
 * each wait loops until its condition holds. `parts` and `part` turn a stored message back into
 * decoded leaf bodies so assertions can compare plain strings.
 */
package com.obtetra.glimpse

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties.ContentDescription
import androidx.compose.ui.semantics.SemanticsProperties.EditableText
import androidx.compose.ui.semantics.SemanticsProperties.Text
import androidx.compose.ui.test.SemanticsMatcher.Companion.keyNotDefined
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.obtetra.glimpse.ui.Screen
import glimpse.stubs.Msg
import jakarta.mail.Multipart
import jakarta.mail.Part
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Compose and send, reply and forward, drafts, attachments. */
@Config(qualifiers = "h900dp")
class ComposeJobsTest : AppTest() {
    /**
     * The `!!` fails the test at once when the replacement holds no mailbox for that address.
     */
    private fun box(e: String = "alice@example.com") = stubs.gmail.mailbox(e)!!
    /**
     * Recurses depth-first, so leaves come out in document order; for example
     * mixed(alternative(text, html), file) yields [text, html, file].
     */
    private fun parts(p: Part): List<Part> = if (p.isMimeType("multipart/*"))
        (p.content as Multipart).let { m -> (0 until m.count).flatMap { parts(m.getBodyPart(it)) } } else listOf(p)
    /**
     * Returns the first leaf that matches, decoded as UTF-8, and throws NoSuchElementException
     * when no leaf matches.
     */
    private fun Msg.part(pred: (Part) -> Boolean) = parts(mime).first(pred).inputStream.readBytes().decodeToString()
    /**
     * Fields are counted in screen order, so an index depends on what is shown: with Cc / Bcc
     * open, 0..4 are To, Cc, Bcc, Subject and body; without them, 0..2 are To, Subject and body.
     */
    private fun type(i: Int, s: String) = rule.onAllNodes(hasSetTextAction())[i].performTextInput(s)
    private fun menu(item: String) {
        // The overflow button is the one clickable node with no description, text or editable text
        // that is not a switch; `onNode` needs exactly one match, so a second such node would fail
        // this lookup.
        rule.onNode(hasClickAction() and keyNotDefined(ContentDescription) and keyNotDefined(Text) and
            keyNotDefined(EditableText) and !isToggleable()).performClick()
        click(item)
    }
    /**
     * Clicks at once without waiting, so the compose screen must already be showing.
     */
    private fun send() = rule.onNodeWithContentDescription("Send").performClick()
    private fun snack(s: String) = until { rule.onAllNodesWithText(s).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Waiting for `vm.thread` ensures the thread has loaded before the next click looks for its
     * buttons.
     */
    private fun open(subject: String) { click(subject); until { vm.thread != null } }

    /** Sends from the work alias to To/Cc/Bcc with a picked file and tracking: bob gets it, the tracker knows it. */
    @Test fun composeAndSend() {
        signedIn()
        // A successful tracker sign-in is expected to return null; tracking needs a session before
        // the send.
        assertEquals(null, runBlocking { vm.trackerLogin("4242") })
        rule.onNodeWithContentDescription("Compose").performClick()
        // Waits until aliases beyond the primary address have loaded; until then the From menu
        // lacks the work alias.
        until { vm.sendAs.size > 1 }
        click("From"); click("Alice Moreau (Work) <alice.work@example.com>")
        rule.onNodeWithContentDescription("Cc / Bcc").performClick()
        type(0, "Bob Ito <bob@example.com>"); type(1, "carol@example.org"); type(2, "dan@example.net")
        type(3, "Numbers"); type(4, "Here they are")
        val uri = Uri.parse("content://picked/notes.txt")
        // The stream is registered before the pick, so the app can read the bytes as soon as the
        // result arrives.
        shadowOf(vm.app.contentResolver).registerInputStream(uri, "a,b\n1,2\n".byteInputStream())
        menu("Attach file")
        val host = shadowOf(activity)
        // Answers the picker the app started with the chosen uri as data, the way the system
        // document picker replies.
        host.receiveResult(host.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
        rule.onNodeWithText("notes.txt").assertExists()
        // Tracking is expected to be on already, without the test touching it.
        rule.onNode(isToggleable()).assertIsOn()
        send()
        until { box("bob@example.com").messages.any { it.h("Subject") == "Numbers" } }
        val m = box("bob@example.com").messages.first { it.h("Subject") == "Numbers" }
        // The alias's display name is sent quoted in From.
        assertEquals("\"Alice Moreau (Work)\" <alice.work@example.com>", m.h("From"))
        assertEquals("\"Bob Ito\" <bob@example.com>" to "carol@example.org", m.h("To") to m.h("Cc"))
        // The delivered copy has an empty Bcc header, so bob never sees dan's address.
        assertEquals("", m.h("Bcc"))
        assertTrue(m.text.startsWith("Here they are"))
        assertEquals("a,b\n1,2\n", m.part { it.fileName == "notes.txt" })
        // With tracking on, the HTML part is expected to carry the data-mt="1" marker.
        assertTrue(m.part { it.isMimeType("text/html") }.contains("data-mt=\"1\""))
        val sent = box().messages.first { it.h("Subject") == "Numbers" }
        // The tracker knows the message by the id of Alice's own sent copy, not by bob's copy.
        until { stubs.tracker.items.any { it.msg == sent.id } }
    }

    /** checkDraft refuses a draft with no recipient or a bad address, and the screen says why. */
    @Test fun sendRefusesBadDrafts() {
        signedIn()
        rule.onNodeWithContentDescription("Compose").performClick()
        // With no recipients, the first check fails; the next input mixes a valid address with one
        // whose domain has no dot.
        send()
        snack("Add at least one recipient")
        type(0, "bob@example.com, bob@nowhere")
        send()
        snack("Not a valid address: bob@nowhere")
        // A refused draft leaves the user on Compose.
        assertEquals(Screen.Compose, vm.screen)
    }

    /** Reply all keeps addresses, thread and references with the quote; a forward takes its attachment to bob. */
    @Test fun replyAllAndForward() {
        signedIn()
        open("Garden project kickoff")
        click("Reply all")
        type(4, "Count me in")
        send()
        // Waits both for leaving compose and for the reply to arrive, so later navigation starts
        // from the thread.
        until { vm.screen != Screen.Compose && box().messages.any { it.h("Subject") == "Re: Garden project kickoff" } }
        val r = box().messages.first { it.h("Subject") == "Re: Garden project kickoff" }
        val o = box().messages.first { it.h("Subject") == "Garden project kickoff" }
        assertEquals("\"Dan Okafor\" <dan@example.net>" to "\"Carol Diaz\" <carol@example.org>", r.h("To") to r.h("Cc"))
        // For a reply to a single message, In-Reply-To and References both equal the original's
        // Message-ID, and the reply joins its thread.
        assertEquals(listOf(o.threadId, o.h("Message-ID"), o.h("Message-ID")), listOf(r.threadId, r.h("In-Reply-To"), r.h("References")))
        // The body starts with the new text and quotes the original with "> " prefixes.
        assertTrue(r.text.startsWith("Count me in") && r.text.contains("> Kickoff is next Tuesday at 9."))
        rule.onNodeWithContentDescription("Back").performClick()
        open("Quarterly report draft")
        click("Forward")
        type(0, "bob@example.com")
        send()
        until { box("bob@example.com").messages.any { it.h("Subject") == "Fwd: Quarterly report draft" } }
        val f = box("bob@example.com").messages.first { it.h("Subject") == "Fwd: Quarterly report draft" }
        // Forwarding carries the original attachment's bytes unchanged.
        assertEquals(CSV, f.part { it.fileName == "report.csv" })
    }

    /** Closing compose saves a draft; opened from Drafts it is replaced in place; Discard deletes it. */
    @Test fun drafts() {
        signedIn()
        rule.onNodeWithContentDescription("Compose").performClick()
        // Cc / Bcc is closed here, so indices 0..2 are To, Subject and body.
        type(0, "bob@example.com"); type(1, "Plan"); type(2, "First")
        rule.onNodeWithContentDescription("Close").performClick()
        // Closing compose saves a draft.
        until { box().drafts.values.any { it.h("Subject") == "Plan" } }
        val id = box().drafts.entries.first { it.value.h("Subject") == "Plan" }.key
        assertTrue("DRAFT" in box().drafts[id]!!.labels)
        rule.onNodeWithContentDescription("Open menu").performClick()
        click("Drafts")
        until { vm.threads.any { it.subject == "Plan" } }
        click("Plan")
        // A matching draftId shows that the opened draft is bound to the stored draft, not to a
        // new one.
        until { vm.draft?.draftId == id }
        rule.onAllNodes(hasSetTextAction())[2].performTextReplacement("Second")
        // Pressing back saves as well, through the same draft id.
        activity.onBackPressedDispatcher.onBackPressed()
        until { box().drafts[id]?.text?.startsWith("Second") == true }
        // Exactly one message remains, so the save replaced the draft in place instead of adding a
        // copy.
        assertEquals(1, box().messages.count { it.h("Subject") == "Plan" })
        until { vm.threads.any { it.subject == "Plan" } }
        click("Plan")
        until { vm.draft != null }
        menu("Discard")
        // The first Discard is the menu item; this one confirms in the dialog.
        click("Discard")
        // Both the draft entry and its message must be gone.
        until { id !in box().drafts && box().messages.none { it.h("Subject") == "Plan" } }
        // A reply saved as a draft and sent from Drafts stays a reply, in the recipient's thread
        rule.onNodeWithContentDescription("Open menu").performClick()
        click("Inbox")
        open("Lunch on Friday?")
        click("Reply")
        type(2, "Noon it is")
        activity.onBackPressedDispatcher.onBackPressed()
        // Saving a reply as a draft keeps the "Re: " subject.
        until { box().drafts.values.any { it.h("Subject") == "Re: Lunch on Friday?" } }
        rule.onNodeWithContentDescription("Back").performClick()
        rule.onNodeWithContentDescription("Open menu").performClick()
        click("Drafts")
        // In Drafts the reply is found by its thread's subject, not by the "Re: " subject.
        click("Lunch on Friday?")
        until { vm.draft != null }
        send()
        until { vm.screen != Screen.Compose }
        val r = box("bob@example.com").messages.first { it.text.startsWith("Noon it is") }
        val o = box("bob@example.com").messages.first { it.h("Message-ID") == "<lunch3@seed.example>" }
        assertEquals(listOf(o.threadId, o.h("Message-ID"), o.h("Message-ID")),
            listOf(r.threadId, r.h("In-Reply-To"), r.h("References").substringAfterLast(' ')))
    }

    /** Tapping an attachment downloads it to the cache and opens it through the FileProvider. */
    @Test fun attachmentOpens() {
        signedIn()
        open("Quarterly report draft")
        click("report.csv")
        val host = shadowOf(activity)
        lateinit var i: Intent
        // `nextStartedActivity` removes each intent it returns, so this drains the queue until an
        // ACTION_VIEW intent appears and keeps it in `i`.
        until { generateSequence { host.nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_VIEW }?.also { i = it } != null }
        // Infix `and` binds tighter than `!=`, so this reads (flags and
        // FLAG_GRANT_READ_URI_PERMISSION) != 0.
        assertTrue(i.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertEquals(CSV, File(activity.cacheDir, "attachments/report.csv").readText())
        // The uri names the FileProvider authority and the cached path, not the file path itself.
        assertEquals("content://com.obtetra.glimpse.files/attachments/report.csv", i.data.toString())
    }

    /**
     * The seeded contents of report.csv, checked after a forward and after a download.
     */
    private companion object { const val CSV = "month,revenue\nJanuary,1200\nFebruary,1350\nMarch,1410\n" }
}
