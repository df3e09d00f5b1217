/*
 * Posts app notifications through NotificationManagerCompat. Both notify methods go through show.
 * show stops when notifications are off and makes sure the kind's channel exists. It then posts
 * under a tag built from the item id plus the kind's fixed notification id, with a tap intent
 * opening the launcher activity.
 */
package com.valnebex.app.helper

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.valnebex.app.R
import com.valnebex.app.enums.NotificationChannelType
import com.valnebex.app.util.LogUtil

/** Notification channels and the announcement / support-reply notifications. */
object NotificationHelper {

    fun ensureNotificationChannel(context: Context, channelId: String, channelNameRes: Int, importance: Int) {
        // Creating an existing channel id does not raise its importance, so the first importance
        // used for an id sticks.
        val channel = NotificationChannelCompat.Builder(channelId, importance)
            .setName(context.getString(channelNameRes))
            .build()
        NotificationManagerCompat.from(context).createNotificationChannel(channel)
    }

    fun notifyAnnouncement(context: Context, id: Int, title: String, content: String, isPinned: Boolean) {
        // Pinned announcements get high priority while the channel stays at default importance.
        val priority = if (isPinned) NotificationCompat.PRIORITY_HIGH else NotificationCompat.PRIORITY_DEFAULT
        show(context, NotificationChannelType.ANNOUNCEMENT, NotificationManager.IMPORTANCE_DEFAULT, "announcement_$id", title, content, priority)
    }

    fun notifySupportMessage(context: Context, id: Long, title: String, body: String) {
        show(context, NotificationChannelType.SUPPORT, NotificationManager.IMPORTANCE_HIGH, "support_$id", title, body, NotificationCompat.PRIORITY_HIGH)
    }

    /** Posts one notification under [tag] with the kind's id; tapping opens the app. */
    private fun show(
        context: Context,
        type: NotificationChannelType,
        importance: Int,
        tag: String,
        title: String,
        text: String,
        priority: Int,
    ) {
        val manager = NotificationManagerCompat.from(context)
        // With notifications turned off nothing is posted or logged.
        if (!manager.areNotificationsEnabled()) return
        ensureNotificationChannel(context, type.channelId, type.channelNameRes, importance)
        // Without a launch intent the notification has no tap action.
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)?.apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        val builder = NotificationCompat.Builder(context, type.channelId)
            .setSmallIcon(R.drawable.ic_stat_name)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setPriority(priority)
            .setAutoCancel(true)
        if (launch != null) {
            // The kind's id is the request code, so one kind's notifications share one
            // PendingIntent, refreshed by FLAG_UPDATE_CURRENT.
            builder.setContentIntent(
                PendingIntent.getActivity(
                    context, type.notificationId, launch,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
            )
        }
        try {
            // Tag plus id identifies a notification: a repeated announcement id replaces the
            // earlier one, different ids stack.
            manager.notify(tag, type.notificationId, builder.build())
        } catch (e: SecurityException) {
            // A missing post-notifications permission is logged and the notification dropped.
            LogUtil.w("com.valnebex.app", "Notification permission missing")
        }
    }
}
