package com.valnebex.app.ui.main

import androidx.compose.runtime.MutableState
import com.valnebex.app.dto.CheckUpdateResult
import com.valnebex.app.handler.UpdateCheckerManager

/**
 * Checks for auto-update. Shows dialog when an update with a download URL is available.
 */
internal suspend fun checkAutoUpdate(
    autoUpdateResult: MutableState<CheckUpdateResult?>,
    showAutoUpdateDialog: MutableState<Boolean>
) {
    try {
        val res = UpdateCheckerManager.checkForUpdate()
        // An update with a blank or null download URL is ignored, so the dialog only opens when
        // there is something to download.
        if (res.hasUpdate && !res.downloadUrl.isNullOrBlank()) {
            // Set the result before raising the flag, so the result is present whenever the dialog
            // flag is true.
            autoUpdateResult.value = res
            showAutoUpdateDialog.value = true
        }
    } catch (_: Exception) {
    }
}
