package com.valnebex.app.dto.entities

/** What a subscription's response headers tell: traffic in bytes, expiry in epoch seconds, links. */
data class SubscriptionUsageInfo(
    val upload: Long = 0,
    val download: Long = 0,
    val total: Long = 0,
    val expire: Long = 0,
    val profileTitle: String? = null,
    val supportUrl: String? = null,
    val webPageUrl: String? = null,
)
