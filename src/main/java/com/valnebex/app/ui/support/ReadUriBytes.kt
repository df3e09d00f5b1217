/*
 * Reads all bytes behind a URI; a null stream or any exception yields null.
 */
package com.valnebex.app.ui.support

import android.net.Uri

internal fun SupportChatActivity.readUriBytes(uri: Uri): ByteArray? = try {
    contentResolver.openInputStream(uri)?.use { it.readBytes() }
} catch (_: Exception) {
    null
}
