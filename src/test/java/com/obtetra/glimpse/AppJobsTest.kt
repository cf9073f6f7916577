/*
 * Robolectric UI tests that drive the app through its Compose screens and check each result both
 * in the view model and in the stub mailbox. Each test starts from launch or signedIn, clicks by
 * text or content description, and then waits with until for a condition, because the mail calls
 * finish asynchronously. The checks read the labels the stub has stored, so a pass shows that an
 * action reached the mail service, not just the UI.
 */
package com.obtetra.glimpse

import android.accounts.AccountManager
import android.app.Activity
import android.content.Intent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.swipeDown
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import com.obtetra.glimpse.data.Mime
import com.obtetra.glimpse.data.Person
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Accounts, folders, search, threads, thread actions and bulk actions. */
class AppJobsTest : AppTest() {
    /**
     * The first account's mailbox in the Gmail stub; the !! fails the test at once if the stub has
     * no such mailbox.
     */
    private val box get() = stubs.gmail.mailbox("alice@example.com")!!
    /**
     * Labels of every stored message with that subject, merged: "in" holds if any message has the
     * label, "!in" only if none does.
     */
    private fun labelsOf(subject: String) = box.messages.filter { it.h("Subject") == subject }.flatMap { it.labels }.toSet()
    private fun desc(d: String) = rule.onNodeWithContentDescription(d).performClick()

    @Test fun welcomeAddsAGoogleAccount() {
        launch()
        rule.onNodeWithText("Add Google account").assertIsDisplayed()
        addAccount("alice@example.com")
        rule.onNodeWithText("Quarterly report draft").assertIsDisplayed()
        // The account takes its display name from the stub profile.
        assertEquals("Alice Moreau", vm.current!!.name)
    }

    @Test fun aRefusedConsentAddsNoAccount() {
        launch()
        click("Add Google account")
        val host = shadowOf(activity)
        until { host.peekNextStartedActivityForResult() != null }
        // Answers the account picker with a chosen account name, which lets the flow go on to the
        // consent request.
        host.receiveResult(host.nextStartedActivityForResult.intent, Activity.RESULT_OK,
            Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "alice@example.com"))
        until { host.lastIntentSenderRequest != null }
        // The consent request is cancelled, which must leave no account behind.
        host.callOnActivityResult(host.lastIntentSenderRequest.requestCode, Activity.RESULT_CANCELED, null)
        // Waits for the add flow to end before checking the account list.
        until { !vm.addingAccount }
        assertTrue(vm.accounts.isEmpty())
        rule.onNodeWithText("Add Google account").assertIsDisplayed()
    }

    @Test fun switchAndRemoveAccounts() {
        signedIn()
        desc("Switch account")
        // After the add, the second account's inbox replaces the first one's list.
        addAccount("bob@example.com", "Add account")
        rule.onNodeWithText("Build is green again").assertIsDisplayed()
        desc("Switch account")
        click("Alice Moreau")
        until { vm.current?.email == "alice@example.com" && vm.threads.isNotEmpty() }
        rule.onNodeWithText("Quarterly report draft").assertIsDisplayed()
        desc("Switch account")
        // Removal uses a per-account content description; afterwards the current account falls
        // back to the one that remains.
        desc("Remove bob@example.com")
        until { vm.accounts.size == 1 }
        assertEquals("alice@example.com", vm.current!!.email)
    }

    @Test fun foldersCountsRefreshAndMore() {
        signedIn()
        // Folder counts are keyed by label id; this waits for the inbox count to arrive.
        until { vm.counts["INBOX"] == 2 }
        desc("Open menu")
        click("Starred")
        until { vm.folder.labelId == "STARRED" && vm.threads.isNotEmpty() }
        rule.onNodeWithText("Garden project kickoff").assertIsDisplayed()
        desc("Open menu")
        click("Inbox")
        until { vm.threads.size == 4 }
        // Adds 30 inbox messages dated 1000 to 30000 ms, so their order among themselves follows
        // the loop counter.
        for (i in 1..30) box.add(Mime.build(Person("", "news@example.net"), listOf(Person("", "alice@example.com")),
            emptyList(), emptyList(), "News $i", "n", "n"), listOf("INBOX"), date = i * 1000L)
        // The list is found by its ScrollToIndex action, and a swipe down on it pulls to refresh.
        rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.ScrollToIndex)).performTouchInput { swipeDown(top, bottom) }
        // 4 seeded threads plus 30 new ones make 34; the first page holds 25, so hasMore must be
        // true.
        until { vm.threads.size == 25 && vm.hasMore }
        // Scrolling to one of the older added messages loads the next page, which brings in the
        // remaining 9.
        rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.ScrollToIndex)).performScrollToNode(hasText("News 10"))
        until { vm.threads.size == 34 && !vm.hasMore }
    }

    @Test fun searchFindsMail() {
        signedIn()
        desc("Open menu")
        click("Drafts")
        desc("Search")
        rule.onNodeWithText("Search mail").performTextInput("ramen")
        // The IME action on the field holding the query submits the search.
        rule.onNodeWithText("ramen").performImeAction()
        until { vm.searched }
        desc("Star")
        // The star must show in the search result and in the stub's stored labels.
        until { vm.searchResults.single().starred && "STARRED" in labelsOf("Lunch on Friday?") }
        desc("Unstar")
        until { "STARRED" !in labelsOf("Lunch on Friday?") }
        rule.onNodeWithText("Lunch on Friday?").performClick()
        until { vm.thread != null }
        rule.onNodeWithText("Friday works. Half past twelve?", substring = true).assertExists()
        desc("Archive")
        // Archiving a thread opened from search removes INBOX in the stub and drops the thread
        // from the results.
        until { vm.searchResults.isEmpty() && "INBOX" !in labelsOf("Lunch on Friday?") }
    }

    @Test fun openingAThreadShowsItsMessagesAndMarksItRead() {
        signedIn()
        // Precondition: the stub seeds this message as unread.
        assertTrue("UNREAD" in labelsOf("Your flight itinerary LYS-HND"))
        click("Your flight itinerary LYS-HND")
        until { vm.thread != null }
        rule.onNodeWithText("Booking reference QX7Z2P", substring = true).assertExists()
        // Opening the thread alone must clear UNREAD in the stub.
        until { "UNREAD" !in labelsOf("Your flight itinerary LYS-HND") }
    }

    @Test fun threadActionsReachGmail() {
        signedIn()
        click("Quarterly report draft")
        until { vm.thread != null }
        desc("Star")
        until { "STARRED" in labelsOf("Quarterly report draft") }
        desc("Archive")
        until { "INBOX" !in labelsOf("Quarterly report draft") }
        // Undo comes from the archive snackbar and must put INBOX back, bringing the list back to
        // 4 threads.
        click("Undo")
        until { "INBOX" in labelsOf("Quarterly report draft") && vm.threads.size == 4 }
        click("Quarterly report draft")
        until { vm.thread != null }
        desc("More")
        click("Labels")
        click("Projects")
        click("Apply")
        // The stub stores the label shown as Projects under Label_1, and Apply sends that id as an
        // addition.
        until { "Label_1" in labelsOf("Quarterly report draft") }
        desc("Delete")
        until { "TRASH" in labelsOf("Quarterly report draft") }
        desc("Open menu")
        click("Trash")
        // The deleted thread must now appear in the Trash folder.
        until { vm.folder.labelId == "TRASH" && vm.threads.any { it.subject == "Quarterly report draft" } }
        click("Last chance coupon")
        until { vm.thread != null }
        desc("More")
        click("Move to inbox")
        // Move to inbox must leave exactly INBOX, so TRASH is removed too.
        until { labelsOf("Last chance coupon") == setOf("INBOX") }
        click("Quarterly report draft")
        until { vm.thread != null }
        desc("More")
        // Restore is offered only for trashed threads, so reaching it confirms that the thread is
        // still in TRASH.
        click("Restore")
        until { "TRASH" !in labelsOf("Quarterly report draft") }
    }

    @Test fun bulkActionsApplyToTheSelection() {
        signedIn()
        // A long press starts selection; the next tap adds to it instead of opening a thread.
        rule.onNodeWithText("Quarterly report draft").performTouchInput { longClick() }
        click("Garden project kickoff")
        assertEquals(2, vm.selected.size)
        desc("Archive")
        until { "INBOX" !in labelsOf("Quarterly report draft") && "INBOX" !in labelsOf("Garden project kickoff") }
        // The archived threads leave the list as well as losing INBOX.
        assertFalse(vm.threads.any { it.subject == "Garden project kickoff" })
        rule.onNodeWithText("Lunch on Friday?").performTouchInput { longClick() }
        click("Your flight itinerary LYS-HND")
        desc("Report spam")
        // The snackbar text carries the selection count, and both messages must gain SPAM.
        until { rule.onAllNodesWithText("2 reported as spam").fetchSemanticsNodes().isNotEmpty() &&
            "SPAM" in labelsOf("Lunch on Friday?") && "SPAM" in labelsOf("Your flight itinerary LYS-HND") }
    }
}
