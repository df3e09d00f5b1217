package com.valnebex.app.pasarguard

import android.content.Context
import com.valnebex.app.helper.NotificationHelper

/**
 * Checks for new support replies. Fires a tray notification for the latest
 * support reply that has not been notified yet.
 */
suspend fun PasarguardManager.checkAndNotifySupportRepliesBlock(context: Context): List<PasarguardManager.SupportMessageItem> {
    if (!isLoggedIn()) return emptyList()

    val messages = fetchSupportMessages().getOrNull()?.messages.orEmpty()
    if (messages.isEmpty()) return emptyList()

    val lastId = getLastNotifiedSupportId()
    // Only messages with sender exactly "support" and an id above the stored marker qualify.
    val supportReplies = messages.filter { it.sender == "support" && it.id > lastId }

    if (supportReplies.isNotEmpty()) {
        val latest = supportReplies.last()
        // The marker is saved before notifying, so a later call skips this reply even if the
        // notification fails; replies between the old marker and the latest are never notified.
        setLastNotifiedSupportId(latest.id)

        NotificationHelper.notifySupportMessage(
            context = context,
            id = latest.id,
            title = "پاسخ جدید از پشتیبانی آسمان نت",
            body = latest.displayMessage.ifBlank { "📷 تصویر جدید از پشتیبانی" }
        )
    }

    return messages
}
