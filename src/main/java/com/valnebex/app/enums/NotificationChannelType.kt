package com.valnebex.app.enums

import com.valnebex.app.R

/** The app's notification channels and the notification id each uses. */
enum class NotificationChannelType(val channelId: String, val channelNameRes: Int, val notificationId: Int) {
    /**
     * Ids must stay distinct; a notification posted with the same id replaces the earlier one.
     */
    APP_UPDATE("app_update_channel", R.string.notification_channel_app_update, 3),
    ANNOUNCEMENT("announcements", R.string.notification_channel_announcements, 4),
    SUPPORT("support", R.string.notification_channel_support, 5),
}
