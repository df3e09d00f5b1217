package com.valnebex.app.helper

import android.content.Context
import android.content.Intent
import com.valnebex.app.service.CoreProxyService
import com.valnebex.app.util.LogUtil
import java.io.Serializable

/** Broadcasts to the app's core service. */
object MessageHelper {
    /** Sends message [what] with [content] to the service (only within this app). */
    fun sendMsg2Service(context: Context, what: Int, content: Serializable) {
        try {
            val intent = Intent(CoreProxyService.ACTION_TO_SERVICE)
            // With the package set, only receivers in this app get the broadcast.
            intent.setPackage(context.packageName)
            intent.putExtra("key", what)
            intent.putExtra("content", content)
            context.sendBroadcast(intent)
        } catch (e: Exception) {
            // The caller gets no sign that sending failed; the failure is only logged.
            LogUtil.e("com.valnebex.app", "sendMsg2Service failed", e)
        }
    }
}
