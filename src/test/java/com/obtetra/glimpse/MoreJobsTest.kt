/*
 * Covers the tracker and the rest of the app: tracker sign-in, the tracked-mail screens, settings
 * that persist across a relaunch, app lock, the background job with its notifications, and launch
 * intents. Tests drive the UI with small helpers and check results in three places: the view
 * model, the Gmail and tracker replacements, and Robolectric's shadows of system services. `pixel`
 * fetches a tracking image over loopback to act like a recipient's mail client. Relaunching with
 * `launch` creates a new activity, so anything that survives it must have been saved.
 */
package com.obtetra.glimpse

import android.app.KeyguardManager
import android.app.NotificationManager
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.content.Intent
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.*
import androidx.lifecycle.Lifecycle.State
import com.obtetra.glimpse.data.Gmail
import com.obtetra.glimpse.data.Mime
import com.obtetra.glimpse.data.Person
import com.obtetra.glimpse.ui.Screen
import java.net.URL
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt as Prompt
import org.robolectric.shadows.ShadowSystemClock

/**
 * A narrow, very tall window; `tap` still scrolls each target into view before clicking.
 */
@Config(qualifiers = "w360dp-h2000dp")
class MoreJobsTest : AppTest() {
    /**
     * Matches substrings, so "Opened 3 times" is found inside a longer line.
     */
    private fun shows(t: String) = rule.onAllNodesWithText(t, substring = true).fetchSemanticsNodes().isNotEmpty()
    /**
     * Unlike `click`, it does not wait; the node must already exist, and it is scrolled into view
     * first.
     */
    private fun tap(t: String) = rule.onNodeWithText(t).performScrollTo().performClick()
    private fun desc(d: String) {
        until { rule.onAllNodesWithContentDescription(d).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription(d).performClick()
    }
    private fun menu(item: String) { desc("Open menu"); tap(item) }
    /**
     * Replacing instead of appending clears a PIN left over from an earlier attempt.
     */
    private fun pin(p: String) { rule.onNodeWithText("Tracker PIN").performTextReplacement(p); click("Sign in") }
    private fun trackerIn() { menu("Settings"); pin("4242"); until { vm.trackerSignedIn } }
    /**
     * Fetches the pixel from the tracker replacement on loopback with an iPhone user agent;
     * reading the body completes the request.
     */
    private fun pixel(id: String) = URL("http://127.0.0.1:${stubs.tracker.port}/i/$id.gif").openConnection()
        .apply { setRequestProperty("User-Agent", "Mozilla/5.0 (iPhone)") }.getInputStream().readBytes()
    private fun msg(s: String) = stubs.gmail.mailbox("alice@example.com")!!.messages.first { it.h("Subject") == s }
    /**
     * An explicit class keeps the intent on GlimpseActivity whatever its action.
     */
    private fun intent(action: String, uri: Uri? = null) = Intent(action, uri).setClass(activity, GlimpseActivity::class.java)

    /** A wrong PIN shows the tracker's message, 4242 signs in, Sign out signs out, an unreachable tracker says so. */
    @Test fun trackerSignIn() {
        signedIn(); menu("Settings")
        pin("1111"); until { shows("Wrong PIN") }
        pin("4242"); until { shows("Sign out") && vm.trackerSignedIn && stubs.tracker.sessions.isNotEmpty() }
        click("Sign out"); until { shows("Tracker PIN") && !vm.trackerSignedIn }
        // With the tracker stopped, sign-in fails with a connection message, not a wrong-PIN
        // message.
        stubs.tracker.stop(); pin("4242"); until { shows("No connection") && !vm.trackerSignedIn }
    }

    /** Tracked list, a fresh open, marks reach the right open, stop/resume, ticks in list and thread. */
    @Test fun trackedMail() {
        signedIn(); trackerIn()
        pixel("sl1dEs4mNd7y")
        val item = stubs.tracker.item("sl1dEs4mNd7y")
        desc("Back"); menu("Tracked")
        until { shows("Slides for Monday") }; click("Slides for Monday")
        // The detail screen shows four opens before the marks below are made.
        until { vm.trackedOne?.opens?.size == 4 }
        // The screen lists opens in reverse of the tracker's order: the first row on screen is
        // opens[3] and the fourth is opens[0].
        rule.onAllNodesWithText("Mark as mine")[0].performClick()
        until { item.opens[3].kind == "self" }
        rule.onAllNodesWithText("Mark real")[3].performScrollTo().performClick()
        until { item.opens[0].kind == "real" }
        // The second label is the confirming button of the dialog.
        tap("Stop all tracking"); click("Stop tracking")
        until { !item.track && shows("Resume") }
        click("Resume"); until { item.track }
        // Leaves the tracked detail, then the tracked list, before going to Sent.
        desc("Go back"); desc("Back"); menu("Sent")
        until { shows("Slides for Monday") }
        // The sent row carries the double tick for a tracked message that was opened.
        rule.onNode(hasText("Slides for Monday") and hasText("✓✓")).assertExists()
        click("Slides for Monday")
        // The thread's line counts only opens marked "real".
        until { shows("✓✓ Opened ${item.opens.count { it.kind == "real" }} times") }
    }

    /** Signature, theme, swipe (preview, action), density, switches are kept across a restart. */
    @Test fun settingsKept() {
        signedIn(); menu("Settings")
        val sig = "Alice, via Glimpse"
        // The signature field is labeled with the account address.
        rule.onNodeWithText("alice@example.com").performTextInput(sig); tap("Save signature")
        // The preview is a "Star" text that cannot be clicked; it appears only after Star is
        // chosen as the swipe action.
        val preview = hasText("Star") and hasNoClickAction()
        rule.onNode(preview).assertDoesNotExist()
        rule.onAllNodesWithText("Star")[0].performScrollTo().performClick()
        rule.onNode(preview).assertExists()
        val switches = listOf("Track new mail by default", "Notify me of opens", "Notify me of new mail")
        (listOf("Dark", "Compact") + switches).forEach(::tap)
        // A new activity reads settings back from storage, so this proves they were saved.
        launch(); menu("Settings")
        listOf("Dark", "Compact").forEach { rule.onNodeWithText(it).assertIsSelected() }
        rule.onAllNodesWithText("Star")[0].assertIsSelected()
        // Tapping flips a switch, so the expected off, off, on means the defaults were on, on,
        // off.
        switches.forEachIndexed { i, w -> rule.onNodeWithText(w).assert(if (i < 2) isOff() else isOn()) }
        rule.onNodeWithText(sig).assertExists()
        desc("Back"); desc("Compose")
        // A new draft starts with the saved signature in its body.
        until { vm.draft?.body?.contains(sig) == true && shows(sig) }
        desc("Close")
        val t = msg("Quarterly report draft")
        rule.onNodeWithText("Quarterly report draft").performTouchInput { swipeRight() }
        // A right swipe applies the chosen Star action to the message in the replacement.
        until { "STARRED" in t.labels }
    }

    /** Cover on start, after 5 min away, on Lock now; Unlock and lock off need the prompt's success. */
    @Test fun appLock() {
        signedIn()
        shadowOf(activity.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
        // The lock requires a secure device and working biometrics; both are faked here.
        Shadow.extract<ShadowBiometricManager>(activity.getSystemService(BiometricManager::class.java)).setCanAuthenticate(true)
        // Runs the main looper 300 ms ahead so a pending prompt can show before it is checked.
        fun prompt(): Boolean { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300)); return Prompt.getCurrentPrompt() != null }
        fun cancel() { until { prompt() }; Prompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "") }
        fun ok() { until { prompt() }; Prompt.authenticateCurrentSessionSuccessfully(); until { !shows("Glimpse is locked") } }
        launch(); until { shows("Glimpse is locked") }; cancel()
        // Cancelling dismisses the prompt but leaves the cover up.
        until { !prompt() }; assertTrue(shows("Glimpse is locked"))
        click("Unlock"); ok()
        // Six minutes away exceeds the five-minute limit, so resuming locks again.
        moveTo(State.CREATED); ShadowSystemClock.advanceBy(Duration.ofMinutes(6)); moveTo(State.RESUMED)
        until { shows("Glimpse is locked") }; ok()
        menu("Settings"); tap("Lock now"); until { shows("Glimpse is locked") }; ok()
        tap("Face / fingerprint lock"); cancel(); until { !prompt() }
        // A cancelled prompt leaves the lock on; only success turns it off.
        assertTrue(vm.prefs.lockOn)
        tap("Face / fingerprint lock"); until { prompt() }; Prompt.authenticateCurrentSessionSuccessfully()
        until { !vm.prefs.lockOn }
    }

    /** The scheduled check notifies a new open and new mail; each tap opens that mail or thread. */
    @Test fun backgroundCheck() {
        signedIn(); trackerIn(); tap("Notify me of new mail")
        val js = activity.getSystemService(JobScheduler::class.java)!!.allPendingJobs
        // Turning on new-mail notifications schedules exactly one job, and it runs OpenCheck.
        assertEquals(OpenCheck::class.java.name, js.single().service.className)
        pixel("sl1dEs4mNd7y")
        runBlocking {
            // Bob sends to Alice through the app's own client with Bob's token, so new mail
            // arrives in Alice's inbox.
            Gmail({ "stub-0-bob@example.com" }, {}).send(Mime.build(Person("Bob Ito", "bob@example.com"),
                listOf(Person("", "alice@example.com")), listOf(), listOf(), "Tea at four?", "Tea?", "<p>Tea?</p>"), null)
        }
        val tid = msg("Tea at four?").threadId
        // JobParameters has no public constructor; the one with the most parameters is filled with
        // 1 for ints, false for booleans and null otherwise.
        val c = JobParameters::class.java.declaredConstructors.maxBy { it.parameterCount }
        val args = c.parameterTypes.map { if (it == Int::class.java) 1 else if (it == Boolean::class.java) false else null }
        val job = Robolectric.buildService(OpenCheck::class.java).create().get()
        job.onStartJob(c.newInstance(*args.toTypedArray<Any?>()) as JobParameters)
        // The job finishes asynchronously, so the test waits for jobFinished before reading
        // notifications.
        until { shadowOf(job).isJobFinished }
        val ns = shadowOf(activity.getSystemService(NotificationManager::class.java)).allNotifications
        // One notification for the new open and one for the new mail.
        assertEquals(2, ns.size)
        // Relaunches with the intent saved in the notification's PendingIntent, as a tap would
        // deliver it.
        fun tapOn(title: String) = launch(shadowOf(ns.first { title in it.extras.getString("android.title")!! }.contentIntent).savedIntent)
        tapOn("Opened: Slides for Monday")
        until { vm.screen == Screen.TrackedOne("sl1dEs4mNd7y") && shows("Stop all tracking") }
        tapOn("Bob Ito")
        until { vm.screen == Screen.Thread(tid) && vm.thread?.id == tid }
    }

    /** mailto links open compose pre-addressed; the shortcuts open compose and Settings. */
    @Test fun linksAndShortcuts() {
        signedIn()
        // The subject and text extras prefill compose along with the mailto address.
        launch(intent(Intent.ACTION_SENDTO, Uri.parse("mailto:carol@example.org")).putExtra(Intent.EXTRA_SUBJECT, "Hi Carol")
            .putExtra(Intent.EXTRA_TEXT, "See you"))
        until { shows("Hi Carol") && shows("carol@example.org") && shows("See you") }
        launch(intent("com.obtetra.glimpse.COMPOSE")); until { vm.screen == Screen.Compose && shows("Compose email") }
        // A custom action opens Settings where the lock switch lives.
        launch(intent("com.obtetra.glimpse.LOCK_SETTINGS")); until { shows("Face / fingerprint lock") }
    }
}
