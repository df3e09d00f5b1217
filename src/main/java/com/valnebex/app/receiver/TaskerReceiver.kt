/*
 * Reads an on/off flag and a config identifier from a plugin broadcast's nested bundle and turns
 * them into LauncherManager calls. On with "Default" starts from the toggle, on with any other
 * identifier starts that config, and off stops the service.
 */
package com.valnebex.app.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import com.valnebex.app.core.LauncherManager
import com.valnebex.app.util.LogUtil

class TaskerReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        try {
            val bundle: Bundle? = intent?.getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE")
            val isSwitchOn = bundle?.getBoolean("tasker_extra_bundle_switch", false)
            val configGuid = bundle?.getString("tasker_extra_bundle_guid") ?: ""

            // isSwitchOn is null only when the bundle itself is absent. An empty or missing
            // identifier also aborts, even for an off request.
            if (isSwitchOn == null || TextUtils.isEmpty(configGuid)) return

            if (isSwitchOn) {
                if (configGuid == "Default") {
                    LauncherManager.startServiceFromToggle(context)
                } else {
                    LauncherManager.startService(context, configGuid)
                }
            } else {
                LauncherManager.stopService(context)
            }
        } catch (e: Exception) {
            LogUtil.e("com.valnebex.app", "Error processing Tasker broadcast", e)
        }
    }
}
