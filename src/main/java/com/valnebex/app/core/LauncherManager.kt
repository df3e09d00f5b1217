package com.valnebex.app.core

import android.content.Context
import android.content.Intent
import com.valnebex.app.handler.MmkvManager
import com.valnebex.app.service.CoreProxyService

/**
 * انتخاب سرور و شروع/توقف سرویس هسته.
 */
object LauncherManager {

    /** Selects [guid] and starts (or restarts) the core service with it. */
    fun startService(context: Context, guid: String) {
        // The selection is saved before the start, so the service reads the new guid. A running
        // service gets the start intent again.
        MmkvManager.setSelectServer(guid)
        context.startService(Intent(context, CoreProxyService::class.java))
    }

    /** Starts the selected server; false when none is selected. */
    fun startServiceFromToggle(context: Context): Boolean {
        val guid = MmkvManager.getSelectServer()
        // Also false when the selected guid no longer has a stored profile.
        if (guid.isNullOrBlank() || MmkvManager.decodeServerConfig(guid) == null) return false
        startService(context, guid)
        return true
    }

    fun stopService(context: Context) {
        context.stopService(Intent(context, CoreProxyService::class.java))
    }
}
