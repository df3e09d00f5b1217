package com.valnebex.app.ui.freetier

/** Запрашивает свежий статус free-tier при показе экрана. */
internal fun refreshFreeTierStatus() {
    // Only delegates; the request and any state update happen inside FreeTierManager.
    FreeTierManager.refreshStatus()
}
