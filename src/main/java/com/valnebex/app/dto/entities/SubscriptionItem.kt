/*
 * A subscription source: its URL, enabled and auto-update flags, and usage read from its replies.
 */
package com.valnebex.app.dto.entities

data class SubscriptionItem(
    var remarks: String = "",
    var url: String = "",
    var enabled: Boolean = true,
    var autoUpdate: Boolean = false,
    var addedTime: Long = System.currentTimeMillis(),
    var usageInfo: SubscriptionUsageInfo? = null,
)
