/*
 * Runs the core for the selected server and reports to the app through broadcasts limited to this
 * package. Each start command rebuilds the config and restarts the core. The receiver registered
 * in onCreate answers status queries and stop requests. controller holds the running core, and the
 * stored running flag turns true only after startLoop and false on every stop or failed start.
 */
package com.valnebex.app.service

import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.IBinder
import androidx.core.content.ContextCompat
import com.valnebex.app.core.CoreConfigManager
import com.valnebex.app.core.CoreNativeManager
import com.valnebex.app.handler.MmkvManager
import com.valnebex.app.util.LogUtil
import com.valnebex.app.util.Utils
import libv2ray.CoreCallbackHandler
import libv2ray.CoreController

/**
 * سرویس هسته: کانفیگ سرور انتخاب‌شده را روی پورت‌های محلی socks/http اجرا می‌کند
 * و شروع/توقف را به "com.valnebex.app.action.activity" خبر می‌دهد.
 */
class CoreProxyService : Service() {

    /**
     * Codes travel in the "key" extra: MSG_QUERY and MSG_STOP arrive on ACTION_TO_SERVICE, the
     * rest go out on ACTION_TO_ACTIVITY.
     */
    companion object {
        private const val TAG = "CoreProxyService"
        const val ACTION_STOP = "com.valnebex.app.action.STOP_CORE"
        const val ACTION_TO_ACTIVITY = "com.valnebex.app.action.activity"
        const val ACTION_TO_SERVICE = "com.valnebex.app.action.service"
        const val MSG_QUERY = 1
        const val MSG_STOP = 4
        const val MSG_RUNNING = 11
        const val MSG_NOT_RUNNING = 12
        const val MSG_START_OK = 31
        const val MSG_START_FAILED = 32
        const val MSG_STOPPED = 41
    }

    /**
     * Non-null only from a successful startLoop until stopCore.
     */
    private var controller: CoreController? = null

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.getIntExtra("key", 0)) {
                MSG_QUERY -> reply(if (controller?.isRunning == true) MSG_RUNNING else MSG_NOT_RUNNING)
                MSG_STOP -> stopSelf()
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        ContextCompat.registerReceiver(this, receiver, IntentFilter(ACTION_TO_SERVICE), Utils.receiverFlags())
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_STOP) {
            stopSelf()
        } else {
            startCore()
        }
        // The system does not recreate the service after killing it.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // Stopping before unregistering still sends MSG_STOPPED; unregister errors are ignored.
        stopCore()
        runCatching { unregisterReceiver(receiver) }
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /** Runs the selected server's config (restarting the core if it already runs). */
    private fun startCore() {
        // A running core is stopped first, so MSG_STOPPED precedes the new start's result.
        stopCore()
        val guid = MmkvManager.getSelectServer()
        val config = guid?.let { CoreConfigManager.getV2rayConfig(this, it) }
        if (config == null || !config.status) {
            LogUtil.w(TAG, "No config for selected server $guid")
            return failStart()
        }
        try {
            CoreNativeManager.initCoreEnv(this)
            val core = CoreNativeManager.newCoreController(object : CoreCallbackHandler {
                override fun startup(): Long = 0
                override fun shutdown(): Long = 0
                override fun onEmitStatus(statusCode: Long, status: String?): Long {
                    LogUtil.i(TAG, "core status $statusCode: $status")
                    return 0
                }
            })
            core.startLoop(config.content, 0)
            // Kept only once startLoop returned without throwing.
            controller = core
            MmkvManager.setServiceRunning(true)
            reply(MSG_START_OK)
        } catch (e: Exception) {
            LogUtil.e(TAG, "Failed to start core", e)
            failStart()
        }
    }

    private fun failStart() {
        MmkvManager.setServiceRunning(false)
        reply(MSG_START_FAILED)
        stopSelf()
    }

    private fun stopCore() {
        val core = controller ?: return
        // Cleared before stopLoop so a repeated call returns at once; stop errors are swallowed.
        controller = null
        runCatching { core.stopLoop() }
        MmkvManager.setServiceRunning(false)
        reply(MSG_STOPPED)
    }

    private fun reply(key: Int) {
        sendBroadcast(Intent(ACTION_TO_ACTIVITY).setPackage(packageName).putExtra("key", key))
    }
}
