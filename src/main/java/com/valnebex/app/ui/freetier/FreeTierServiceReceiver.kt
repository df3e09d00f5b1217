package com.valnebex.app.ui.freetier

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.valnebex.app.service.CoreProxyService

/**
 * پیام‌های سرویس درباره شروع و توقفش را به FreeTierManager می‌رساند.
 */
class FreeTierServiceReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        intent ?: return
        // A missing "key" extra reads as 0, which matches no case, so such broadcasts change
        // nothing. A null intent is dropped before this.
        when (intent.getIntExtra("key", 0)) {
            // کدهای پیام سرویس: در حال اجرا
            CoreProxyService.MSG_RUNNING, CoreProxyService.MSG_START_OK ->
                FreeTierManager.onServiceStateChanged(true)

            // کدهای پیام سرویس: متوقف شد یا اجرا نشد
            CoreProxyService.MSG_NOT_RUNNING, CoreProxyService.MSG_START_FAILED, CoreProxyService.MSG_STOPPED ->
                FreeTierManager.onServiceStateChanged(false)

            else -> Unit
        }
    }
}
