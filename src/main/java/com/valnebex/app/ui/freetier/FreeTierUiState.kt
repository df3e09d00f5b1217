package com.valnebex.app.ui.freetier

import com.valnebex.app.pasarguard.PasarguardManager

/**
 * تصویر لحظه‌ای وضعیت برای رابط کاربری صفحه free-tier.
 */
data class FreeTierUiState(
    val connectionState: FreeConnectionState = FreeConnectionState.DISCONNECTED,
    val status: PasarguardManager.FreeTierStatusResponse? = null,
    val activeNode: PasarguardManager.FreeTierNodeItem? = null,
    val activeNodePingMs: Long? = null,
    val activeNodeSpeedKbps: Double? = null,
    val bestAvailablePingMs: Long? = null,
    val errorMessage: String? = null,
    val remainingSecondsUntilReset: Long = 86400L
)
