/*
 * Callable that, when invoked, sets the preview image state to its stored attachment URL.
 */
package com.valnebex.app.ui.support

import androidx.compose.runtime.MutableState

internal class OpenPreviewImageSecondAction(
    private val attachmentUrl: String,
    private val previewImageUrl: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        SupportChatActivity.setPreviewImageUrl(previewImageUrl, attachmentUrl)
    }
}
