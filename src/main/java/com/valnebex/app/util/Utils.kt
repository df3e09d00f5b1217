package com.valnebex.app.util

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.ContextCompat
import java.io.File
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi

object Utils {

    /**
     * Decodes base64 text, standard or url-safe, with or without padding, ignoring whitespace.
     * Returns "" when [text] is null, blank or not base64.
     */
    @OptIn(ExperimentalEncodingApi::class)
    fun decode(text: String?): String {
        // Whitespace is dropped because encoded text may be wrapped. The url-safe characters are
        // mapped onto the standard alphabet so one decoder reads both.
        val s = text?.filterNot { it.isWhitespace() }?.replace('-', '+')?.replace('_', '/')
        if (s.isNullOrEmpty()) return ""
        return try {
            // Bytes that are not valid UTF-8 become replacement characters rather than an error.
            Base64.withPadding(Base64.PaddingOption.PRESENT_OPTIONAL).decode(s).toString(Charsets.UTF_8)
        } catch (e: Exception) {
            ""
        }
    }

    /** Directory for the core's asset files (geosite.dat, geoip.dat), created when missing. */
    fun userAssetPath(context: Context): String {
        val dir = File(context.filesDir, "assets")
        // The result of mkdirs is not checked, so the path is returned even when the folder could
        // not be created.
        if (!dir.exists()) dir.mkdirs()
        return dir.absolutePath
    }

    /** Flags for registering the app's own broadcast receivers. */
    fun receiverFlags(): Int = ContextCompat.RECEIVER_NOT_EXPORTED

    /** Opens [url] in an outside app; does nothing when no app can open it. */
    fun openUri(context: Context, url: String) {
        try {
            // FLAG_ACTIVITY_NEW_TASK is required when context is not an Activity, for example the
            // application context.
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: ActivityNotFoundException) {
            LogUtil.w("com.valnebex.app", "No app to open $url")
        }
    }
}
