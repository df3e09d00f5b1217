package com.valnebex.app.core

import android.content.Context
import com.valnebex.app.util.LogUtil
import com.valnebex.app.util.Utils
import java.util.concurrent.atomic.AtomicBoolean
import libv2ray.CoreCallbackHandler
import libv2ray.CoreController
import libv2ray.Libv2ray

/**
 * پوسته‌ی نازک روی هسته (libv2ray).
 */
object CoreNativeManager {
    private const val TAG = "CoreNativeManager"
    private val initialized = AtomicBoolean(false)

    fun getLibVersion(): String = Libv2ray.checkVersionX()

    /** Sets the core's asset path once per process. */
    fun initCoreEnv(context: Context) {
        // Only the first call in a process reaches the core, even when two threads race.
        if (initialized.compareAndSet(false, true)) {
            Libv2ray.initCoreEnv(Utils.userAssetPath(context), "")
        }
    }

    /** Real delay in ms through the config's outbound, or -1 on failure. */
    fun measureOutboundDelay(configJson: String, url: String): Long = try {
        // An exception becomes -1; any value the library returns passes through unchanged.
        Libv2ray.measureOutboundDelay(configJson, url)
    } catch (e: Exception) {
        LogUtil.e(TAG, "measureOutboundDelay failed", e)
        -1L
    }

    fun newCoreController(handler: CoreCallbackHandler): CoreController = Libv2ray.newCoreController(handler)
}
