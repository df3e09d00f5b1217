/*
 * Forwards error, info and warning messages with their tag straight to android.util.Log at the
 * matching level.
 */
package com.valnebex.app.util

import android.util.Log

/** Thin wrapper over android.util.Log. */
object LogUtil {
    fun e(tag: String, msg: String, throwable: Throwable? = null) {
        Log.e(tag, msg, throwable)
    }

    fun i(tag: String, msg: String) {
        Log.i(tag, msg)
    }

    fun w(tag: String, msg: String) {
        Log.w(tag, msg)
    }
}
