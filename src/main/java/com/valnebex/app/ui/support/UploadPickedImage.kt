/*
 * Reads a picked image on the IO dispatcher and uploads it under a timestamped name. It then sends
 * the returned URL with the caption as a support message and reloads messages with true. Each
 * failure shows a toast, and the sending flag is cleared afterwards.
 */
package com.valnebex.app.ui.support

import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.valnebex.app.pasarguard.PasarguardManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * خواندن URI، آپلود تصویر و ارسال آن به‌عنوان پیام پشتیبانی.
 */
internal suspend fun SupportChatActivity.uploadPickedImage(
    uri: Uri,
    isSending: MutableState<Boolean>,
    caption: String,
    loadMessages: suspend (Boolean) -> Unit,
) {
    val bytes = withContext(Dispatchers.IO) { readUriBytes(uri) }
    // Empty content counts as a read failure, so nothing is uploaded.
    if (bytes == null || bytes.isEmpty()) {
        SupportChatActivity.setSending(isSending, false)
        Toast.makeText(
            this,
            "خطا در خواندن فایل تصویر",
            Toast.LENGTH_SHORT,
        ).show()
        return
    }
    // The name always ends in .jpg whatever the picked file's type, for example
    // screenshot_<millis>.jpg.
    val fileName = "screenshot_${System.currentTimeMillis()}.jpg"
    PasarguardManager.uploadSupportImage(bytes, fileName).onSuccess { url ->
        PasarguardManager.sendSupportMessage(caption, url).onFailure { e ->
            Toast.makeText(
                this@uploadPickedImage,
                e.message ?: "خطا در ارسال تصویر",
                Toast.LENGTH_SHORT,
            ).show()
        }
        // The reload runs after any successful upload, even when sending the message failed.
        loadMessages(true)
    }.onFailure { e ->
        Toast.makeText(
            this@uploadPickedImage,
            e.message ?: "خطا در آپلود تصویر",
            Toast.LENGTH_SHORT,
        ).show()
    }
    // Reached after either upload outcome; the early return above clears the flag itself.
    SupportChatActivity.setSending(isSending, false)
}
