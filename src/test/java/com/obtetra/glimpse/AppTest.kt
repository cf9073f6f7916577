package com.obtetra.glimpse

import android.accounts.AccountManager
import android.app.Activity
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.obtetra.glimpse.ui.MailViewModel
import glimpse.stubs.Replacements
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** GlimpseActivity against the replacements in stubs/; the host's screens answer as Android delivers their results. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
abstract class AppTest {
    @get:Rule val rule = createEmptyComposeRule()
    val stubs = Replacements.start()
    private var scenario: ActivityScenario<GlimpseActivity>? = null

    val activity: GlimpseActivity
        get() { var a: GlimpseActivity? = null; scenario!!.onActivity { a = it }; return a!! }
    val vm get() = ViewModelProvider(activity)[MailViewModel::class.java]

    /** Each test has a new Application, but AndroidViewModelFactory keeps the first one in a static. */
    @Before fun freshFactory() {
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    }

    @After fun stop() { scenario?.close(); stubs.stop() }

    fun launch(intent: Intent = Intent(ApplicationProvider.getApplicationContext(), GlimpseActivity::class.java)) {
        scenario?.close()
        scenario = ActivityScenario.launch(intent)
        rule.waitForIdle()
    }

    /** Lets the app work (main looper and network) until [cond] holds; the Gmail replacement waits while it is read. */
    fun until(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (rule.waitForIdle().let { !synchronized(stubs.gmail) { cond() } }) {
            if (System.currentTimeMillis() > end) throw AssertionError("Condition not met in 20 s")
            Thread.sleep(20)
        }
    }

    /** Moves the activity to [state] as the system does (away, back). */
    fun moveTo(state: androidx.lifecycle.Lifecycle.State) { scenario!!.moveToState(state) }

    fun click(text: String) {
        until { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText(text).performClick()
    }

    /** Picks [email] in the system account chooser and allows access on the consent screen. */
    fun addAccount(email: String, button: String = "Add Google account") {
        click(button)
        val host = shadowOf(activity)
        until { host.peekNextStartedActivityForResult() != null }
        val chooser = host.nextStartedActivityForResult
        host.receiveResult(chooser.intent, Activity.RESULT_OK, Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, email))
        until { host.lastIntentSenderRequest != null }
        host.callOnActivityResult(host.lastIntentSenderRequest.requestCode, Activity.RESULT_OK,
            Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, email))
        until { vm.current?.email == email && vm.threads.isNotEmpty() }
    }

    /** Launches the app and signs in [email]. */
    fun signedIn(email: String = "alice@example.com") {
        launch()
        addAccount(email)
    }
}
