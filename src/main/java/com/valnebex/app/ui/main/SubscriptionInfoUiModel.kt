package com.valnebex.app.ui.main

/**
 * UI-ready view of a subscription's metadata; a null field means it was not reported.
 */
data class SubscriptionInfoUiModel(
    val title: String?,
    val usedBytes: Long,
    val totalBytes: Long,
    /** Fraction of the traffic quota used, or null when unknown. */
    val trafficFraction: Float?,
    val expireMillis: Long?,
    val expired: Boolean,
    val supportUrl: String?,
    val webPageUrl: String?
) {
    /** near/over the quota cap -> "Running low" badge */
    val trafficLow: Boolean get() = trafficFraction != null && trafficFraction >= TRAFFIC_WARNING_FRACTION

    /**
     * A fraction of exactly 0.9 already counts as low, so 9 GB used of a 10 GB quota shows the
     * badge. When the fraction is null, the badge never shows.
     */
    companion object {
        /** Traffic fraction at or above which the "Running low" nudge is shown. */
        const val TRAFFIC_WARNING_FRACTION = 0.9f
    }
}
