package com.valnebex.app.helper

import android.content.Context
import android.content.Intent
import com.valnebex.app.util.LogUtil
import java.io.Serializable

/** Broadcasts to the app's core service. */
object MessageHelper {
    const val ACTION_SERVICE = "com.valnebex.app.action.service"

    /** Sends message [what] with [content] to the service (only within this app). */
    fun sendMsg2Service(context: Context, what: Int, content: Serializable) {
        try {
            val intent = Intent(ACTION_SERVICE)
            intent.setPackage(context.packageName)
            intent.putExtra("key", what)
            intent.putExtra("content", content)
            context.sendBroadcast(intent)
        } catch (e: Exception) {
            LogUtil.e("com.valnebex.app", "sendMsg2Service failed", e)
        }
    }
}
