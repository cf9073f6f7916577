package com.obtetra.glimpse

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import com.obtetra.glimpse.data.AccountStore
import com.obtetra.glimpse.data.AppSettings
import com.obtetra.glimpse.data.Auth
import com.obtetra.glimpse.data.Gmail
import com.obtetra.glimpse.data.Tracker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * The background check, run by JobScheduler every 15 minutes: new opens of tracked mail (when notifyOpens is on and
 * the tracker is signed in) and new unread inbox mail (when notifyMail is on) become notifications.
 */
class OpenCheck : JobService() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onStartJob(params: JobParameters): Boolean {
        scope.launch {
            run(applicationContext)
            jobFinished(params, false)
        }
        return true
    }

    override fun onStopJob(params: JobParameters) = true

    companion object {
        private const val JOB = 1

        fun schedule(ctx: Context) {
            val p = Tracker.prefs(ctx)
            if (!p.contains("checked")) p.edit().putLong("checked", System.currentTimeMillis()).apply()
            val js = ctx.getSystemService(JobScheduler::class.java)!!
            if (js.getPendingJob(JOB) != null) return
            js.schedule(JobInfo.Builder(JOB, ComponentName(ctx, OpenCheck::class.java))
                .setPeriodic(15 * 60_000L)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .build())
        }

        /** One check: everything newer than the last check is notified once. */
        suspend fun run(ctx: Context) {
            val p = Tracker.prefs(ctx)
            val since = p.getLong("checked", 0L)
            val now = System.currentTimeMillis()
            val settings = AppSettings(ctx)
            val tracker = Tracker(ctx)
            for (acc in AccountStore(ctx).all()) {
                try {
                    if (settings.notifyOpens && tracker.signedIn) {
                        tracker.list(acc.email).filter { it.lastOpen > since }.forEach { Notifier.open(ctx, it) }
                    }
                    if (settings.notifyMail) {
                        val token = (Auth.authorize(ctx, acc.email) as? Auth.Result.Token)?.token ?: continue
                        Gmail({ token }, { Auth.clear(ctx, it) })
                            .threads("INBOX", null, null, setOf(acc.email.lowercase()))
                            .threads.filter { it.unread && it.date > since && !it.lastFromMe }
                            .forEach { Notifier.mail(ctx, acc.email, it) }
                    }
                } catch (_: Exception) {
                    // Offline or signed out: the next run tries again.
                }
            }
            p.edit().putLong("checked", now).apply()
        }
    }
}
