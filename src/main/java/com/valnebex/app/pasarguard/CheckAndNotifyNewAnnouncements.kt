package com.valnebex.app.pasarguard

import android.content.Context
import com.valnebex.app.helper.NotificationHelper

/**
 * Checks for unseen announcements and shows a notification for the first pinned one,
 * or for the first unseen one if none is toNotify.
 */
suspend fun PasarguardManager.checkAndNotifyNewAnnouncementsBlock(context: Context): List<PasarguardManager.AnnouncementItem> {
    if (!isLoggedIn()) return emptyList()

    val announcements = fetchAnnouncements().getOrNull().orEmpty()
    if (announcements.isEmpty()) return emptyList()

    val lastSeen = getLastSeenAnnouncementId()
    // Only announcements newer than the stored last-seen id and not individually marked seen
    // count; the one notified is marked seen below, so it does not notify again on the next call.
    val newOnes = announcements.filter { it.id > lastSeen && !isAnnouncementSeen(it.id) }

    if (newOnes.isNotEmpty()) {
        // Only one notification is raised per call; a pinned unseen item wins, otherwise the first
        // unseen in fetched order.
        val toNotify = newOnes.firstOrNull { it.isPinned } ?: newOnes.first()
        NotificationHelper.notifyAnnouncement(
            context = context,
            id = toNotify.id,
            title = toNotify.title,
            content = toNotify.content,
            isPinned = toNotify.isPinned
        )
        markAnnouncementSeen(toNotify.id)
    }

    // Returns the full fetched list, not just the unseen ones; a failed fetch yields an empty
    // list.
    return announcements
}
