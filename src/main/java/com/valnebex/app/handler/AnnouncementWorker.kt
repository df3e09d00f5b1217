/*
 * Runs a periodic background job that, while the user is logged in, asks PasarguardManager to
 * check for new announcements and support replies. schedule() enqueues one named periodic request
 * that needs a network connection, cancel() removes it by the same name, and WorkManager calls
 * doWork() on each run. Both companion methods log WorkManager exceptions rather than passing them
 * to the caller.
 */
package com.valnebex.app.handler

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.valnebex.app.AngApplication
import com.valnebex.app.pasarguard.PasarguardManager
import com.valnebex.app.util.LogUtil
import java.util.concurrent.TimeUnit

/**
 * WorkManager worker that periodically fetches announcements and support messages.
 * Sends notifications for new announcements and new admin replies.
 */
class AnnouncementWorker(
    appContext: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(appContext, workerParams) {

    companion object {
        /**
         * Repeat period in minutes; it is above WorkManager's 15-minute minimum, so it is used as
         * given.
         */
        private const val DEFAULT_INTERVAL_MINUTES = 20L

        fun schedule(context: Context = AngApplication.application) {
            try {
                val constraints = Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()

                // The 5-minute flex lets each run happen only in the last 5 minutes of each
                // 20-minute period, for example between minute 15 and minute 20.
                val workRequest = PeriodicWorkRequest.Builder(
                    AnnouncementWorker::class.java,
                    DEFAULT_INTERVAL_MINUTES, TimeUnit.MINUTES,
                    5, TimeUnit.MINUTES  // flex interval
                )
                    .setConstraints(constraints)
                    .build()

                // KEEP leaves an already enqueued request and its timing unchanged, so calling
                // schedule() repeatedly does not reset the period. The name must match the one in
                // cancel().
                WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                    "announcement_updater",
                    ExistingPeriodicWorkPolicy.KEEP,
                    workRequest
                )

                LogUtil.i("com.valnebex.app", "AnnouncementWorker scheduled every $DEFAULT_INTERVAL_MINUTES min")
            } catch (e: Exception) {
                LogUtil.e("com.valnebex.app", "Failed to schedule AnnouncementWorker", e)
            }
        }

        fun cancel(context: Context = AngApplication.application) {
            try {
                WorkManager.getInstance(context).cancelUniqueWork("announcement_updater")
            } catch (e: Exception) {
                LogUtil.e("com.valnebex.app", "Failed to cancel AnnouncementWorker", e)
            }
        }
    }

    override suspend fun doWork(): Result {
        return try {
            // A logged-out user still gets success, so the job keeps its normal period and is not
            // retried.
            if (PasarguardManager.isLoggedIn()) {
                PasarguardManager.checkAndNotifyNewAnnouncements(applicationContext)
                // Runs only if the announcement check did not throw; a failure there skips this
                // check for this run.
                PasarguardManager.checkAndNotifySupportReplies(applicationContext)
            }
            Result.success()
        } catch (e: Exception) {
            LogUtil.e("com.valnebex.app", "AnnouncementWorker failed", e)
            // Asks WorkManager to rerun with backoff instead of waiting for the next period.
            Result.retry()
        }
    }
}
