package com.valnebex.app.ui.freetier

/** هنگام نمایش صفحه، وضعیت تازه free-tier را درخواست می‌کند. */
internal fun refreshFreeTierStatus() {
    // Only delegates; the request and any state update happen inside FreeTierManager.
    FreeTierManager.refreshStatus()
}
