package com.valnebex.app.handler

import android.app.Activity
import android.content.res.Configuration
import java.util.Locale

/** The app speaks Persian: every activity gets the "fa" locale and right-to-left layout. */
object AppLocaleManager {
    private val locale = Locale("fa")

    fun onActivityCreated(activity: Activity) {
        val resources = activity.resources
        // A copy is changed and then applied, so the current configuration object is not edited in
        // place.
        val config = Configuration(resources.configuration)
        config.setLocale(locale)
        config.setLayoutDirection(locale)
        @Suppress("DEPRECATION")
        resources.updateConfiguration(config, resources.displayMetrics)
        // The decor view is also forced to right-to-left, whatever direction the configuration
        // gives.
        activity.window?.decorView?.layoutDirection = android.view.View.LAYOUT_DIRECTION_RTL
    }
}
