package com.valnebex.app.ui.support

import androidx.compose.runtime.MutableState

/**
 * آدرس تصویر پیوست را برای پیش‌نمایش تنظیم می‌کند.
 */
internal class OpenPreviewImageAction(
    private val attachmentUrl: String,
    private val previewImageUrl: MutableState<String>,
) : () -> Unit {
    /**
     * Setting the state to the attachment URL is what opens the preview.
     */
    override fun invoke() {
        SupportChatActivity.setPreviewImageUrl(previewImageUrl, attachmentUrl)
    }
}
