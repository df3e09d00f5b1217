/*
 * Process start-up: onCreate stores the instance first, then schedules the announcement worker
 * only when the login check reports a logged-in user, logging any exception instead of failing
 * start-up.
 */
package com.valnebex.app

import android.app.Application
import androidx.work.Configuration
import com.valnebex.app.handler.AnnouncementWorker
import com.valnebex.app.pasarguard.PasarguardManager
import com.valnebex.app.util.LogUtil

/** The app's Application: holds the global instance and schedules the announcement checks. */
class AngApplication : Application(), Configuration.Provider {

    companion object {
        /**
         * Set in onCreate; reading it earlier throws, as with any unset lateinit property.
         */
        lateinit var application: AngApplication
    }

    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        application = this
        try {
            if (PasarguardManager.isLoggedIn()) AnnouncementWorker.schedule(this)
        } catch (e: Exception) {
            LogUtil.e("com.valnebex.app", "Failed to schedule AnnouncementWorker", e)
        }
    }
}
