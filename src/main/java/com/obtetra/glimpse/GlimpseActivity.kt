package com.obtetra.glimpse

import android.Manifest
import android.accounts.AccountManager
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.fragment.app.FragmentActivity
import com.obtetra.glimpse.ui.AppRoot
import com.obtetra.glimpse.ui.GlimpseTheme
import com.obtetra.glimpse.ui.LocalMailUi
import com.obtetra.glimpse.ui.LockCover
import com.obtetra.glimpse.ui.MailViewModel
import com.obtetra.glimpse.ui.Screen

/**
 * Host Activity for the Compose UI; state lives in [MailViewModel]. Owns the
 * OS interop: the consent dialog, the add-account chooser, the biometric
 * prompt, the notification permission ask, and intent dispatch.
 */
class GlimpseActivity : FragmentActivity() {

    private val vm: MailViewModel by viewModels()

    // Face/fingerprint app lock
    private var locked by mutableStateOf(false)
    private var prompting = false
    private var unlockedOnce = false

    override fun onCreate(savedInstanceState: Bundle?) {
        installSplashScreen() // must be before super.onCreate()
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        // Keep app content out of recents thumbnails (Android 13+)
        if (Build.VERSION.SDK_INT >= 33) setRecentsScreenshotEnabled(false)

        Notifier.channels(this) // notification channels must exist before any post
        OpenCheck.schedule(this)

        // Lock on a fresh launch only — survive rotation/death without re-prompting
        locked = lockActive() && (savedInstanceState == null || !savedInstanceState.getBoolean("unlocked"))

        setContent {
            GlimpseTheme(vm.prefs.theme) {
                CompositionLocalProvider(LocalMailUi provides vm) {
                    if (locked) {
                        LockCover { prompt() }
                    } else {
                        AppRoot(
                            ui = vm,
                            flow = vm.snackFlow,
                            onExit = { moveTaskToBack(true) },
                            onLockToggle = ::setLock,
                            onNotifPermission = ::askNotifications,
                        )
                    }
                }
                // Pending consent request: launch the system consent dialog
                LaunchedEffect(vm.consent) {
                    // Keyed on the pending request, so each new non-null value launches the dialog
                    // once.
                    vm.consent?.let { pending ->
                        consentLauncher.launch(IntentSenderRequest.Builder(pending.intentSender).build())
                    }
                }
                LaunchedEffect(vm.addAccountRequests) {
                    // Each increment of the counter relaunches this effect; the initial 0 is
                    // skipped so the chooser does not open on first composition.
                    if (vm.addAccountRequests > 0) pickAccount()
                }
                LaunchedEffect(vm.lockRequests) {
                    // Same counter pattern; a request is ignored when the lock is off or the
                    // device has no secure lock.
                    if (vm.lockRequests > 0 && lockActive()) {
                        locked = true
                        prompt()
                    }
                }
            }
        }

        // Prompt once the window exists
        if (locked) window.decorView.postDelayed({ prompt() }, 250)
        handle(intent)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Read back in onCreate, so recreation after rotation or process death keeps the unlocked
        // state.
        outState.putBoolean("unlocked", !locked)
    }

    override fun onNewIntent(intent: Intent) { super.onNewIntent(intent); handle(intent) }

    // Lock engages only when switched on in Settings and the device has a
    // secure lock (PIN/pattern/password/biometric)
    private fun lockActive() = vm.prefs.lockOn && vm.deviceSecure

    /** Widget taps, mailto: links, notification taps (track OR thread). */
    private fun handle(i: Intent?) {
        if (i == null) return
        if (i.action == "com.obtetra.glimpse.LOCK_SETTINGS") {
            vm.push(Screen.Settings)
        } else if (i.action == "com.obtetra.glimpse.COMPOSE" && vm.current != null) {
            vm.compose("", "", "")
        } else if ((i.action == Intent.ACTION_SENDTO || i.action == Intent.ACTION_VIEW) &&
            i.data?.scheme == "mailto" && vm.current != null
        ) {
            // A mailto: link: compose pre-addressed with the link's address
            // and any subject/body extras
            vm.compose(
                i.data?.schemeSpecificPart?.substringBefore('?') ?: "",
                i.getStringExtra(Intent.EXTRA_SUBJECT) ?: "",
                i.getStringExtra(Intent.EXTRA_TEXT) ?: "",
            )
        } else {
            vm.openFromNotification(
                trackId = i.getStringExtra("track_id"),
                trackAcct = i.getStringExtra("track_acct"),
                threadId = i.getStringExtra("thread_id"),
                threadAcct = i.getStringExtra("thread_acct"),
            )
        }
        // Consume the extras once handled
        i.removeExtra("track_id")
        // Removed from the Activity's own intent, so a recreated activity calling handle(intent)
        // again does not reopen the same track or thread.
        i.removeExtra("thread_id")
    }

    // Lock on return after 5 min in the background
    override fun onStop() {
        super.onStop()
        // Rotation also stops the activity, so it must not start the background timer;
        // elapsedRealtime keeps counting through deep sleep.
        if (!locked && !isChangingConfigurations) bgSince = SystemClock.elapsedRealtime()
    }
    private var bgSince = 0L
    override fun onStart() {
        super.onStart()
        // bgSince of 0 means no background stop was recorded (first start, rotation, or stopped
        // while locked). Example: stopped at 1,000,000 ms and started at 1,300,001 ms is 300,001
        // ms, just over 5 × 60,000, so it locks.
        if (!locked && lockActive() && bgSince > 0 &&
            SystemClock.elapsedRealtime() - bgSince > 5 * 60_000L
        ) {
            locked = true
            window.decorView.postDelayed({ prompt() }, 150)
        }
        // Cleared so a later start cannot reuse an old stop time.
        bgSince = 0L
    }

    override fun onResume() {
        super.onResume()
        // Ask for notification permission once, when open notifications are on
        // and the tracker is signed in
        if (!locked && vm.current != null && vm.prefs.notifyOpens && vm.trackerSignedIn) askNotificationsOnce()
    }

    private fun pickAccount() {
        val intent = AccountManager.newChooseAccountIntent(
            null, null, arrayOf("com.google"), null, null, null, null,
        )
        try {
            accountPicker.launch(intent)
        } catch (_: Exception) {
            // Launching can throw if nothing can handle the chooser intent.
            vm.snack("Could not open the account list")
        }
    }

    // Result launchers must be registered before the activity starts, hence fields
    private val consentLauncher = registerForActivityResult(
        ActivityResultContracts.StartIntentSenderForResult()
    ) { r -> vm.onConsentResult(r.data, r.resultCode == RESULT_OK) }

    private val accountPicker = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { r ->
        val email = r.data?.getStringExtra(AccountManager.KEY_ACCOUNT_NAME)
        // A cancelled pick or a blank account name is ignored.
        if (r.resultCode == RESULT_OK && !email.isNullOrBlank()) vm.addAccount(email)
    }

    // The grant result is not needed
    private val notifPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { }

    private fun askNotifications() {
        // Below API 33 posting notifications needs no runtime permission.
        if (Build.VERSION.SDK_INT >= 33 &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) notifPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
    }

    private fun askNotificationsOnce() {
        val prefs = getSharedPreferences("app", MODE_PRIVATE)
        if (prefs.getBoolean("asked_notif_v2", false)) return
        // The flag is set before asking, so a denial is never asked about again, even after
        // restarts.
        prefs.edit().putBoolean("asked_notif_v2", true).apply()
        askNotifications()
    }

    private fun prompt(onOk: (() -> Unit)? = null) {
        // Guards against stacked prompts, since the delayed post, the cover's Unlock tap and a
        // lock request can all call this in quick succession.
        if (prompting) return
        val am = BiometricManager.from(this)
        val au = BiometricManager.Authenticators.BIOMETRIC_WEAK or
            BiometricManager.Authenticators.DEVICE_CREDENTIAL
        // On a device with no usable biometric or credential, the lock is cleared and onOk still
        // runs, so turning the lock off needs no prompt there.
        if (am.canAuthenticate(au) != BiometricManager.BIOMETRIC_SUCCESS) {
            locked = false; onOk?.invoke(); return   // no secure lock → never lock out
        }
        prompting = true
        val bp = BiometricPrompt(this, ContextCompat.getMainExecutor(this),
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    prompting = false; locked = false; unlockedOnce = true; onOk?.invoke()
                }
                override fun onAuthenticationError(code: Int, msg: CharSequence) {
                    prompting = false
                    // No usable authenticator: don't lock the user out
                    if (code == BiometricPrompt.ERROR_HW_NOT_PRESENT ||
                        code == BiometricPrompt.ERROR_NO_DEVICE_CREDENTIAL) {
                        locked = false; onOk?.invoke()
                    }
                    // else: stay locked; the cover's Unlock button retries
                }
            })
        val info = BiometricPrompt.PromptInfo.Builder()
            .setTitle("Glimpse")
            .setAllowedAuthenticators(au)
            .build()
        // If the prompt cannot be shown, unlock rather than leave the user stuck behind the cover.
        try { bp.authenticate(info) } catch (_: Exception) { prompting = false; locked = false }
    }

    private fun setLock(on: Boolean) {
        // Turning the lock on needs no authentication; only turning it off does.
        if (on) {                              // enabling: no auth needed to turn ON
            vm.prefs.lockOn = true; vm.savePrefs()
        } else {                               // disabling: MUST authenticate first
            // The lock is switched off only from onOk, which runs on success or when no
            // authenticator is available, never on cancel.
            prompt {
                vm.prefs.lockOn = false; vm.savePrefs()
                vm.snack("Face / fingerprint lock is off")
            }
        }
    }

}
