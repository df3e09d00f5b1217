package com.valnebex.app.ui.freetier

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Передаёт в FreeTierManager сообщения сервиса о его запуске и остановке.
 */
class FreeTierServiceReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        intent ?: return
        // A missing "key" extra reads as 0, which matches no case, so such broadcasts change
        // nothing. A null intent is dropped before this.
        when (intent.getIntExtra("key", 0)) {
            // коды сообщений сервиса: запущен
            11, 31 ->
                FreeTierManager.onServiceStateChanged(true)

            // коды сообщений сервиса: остановлен или не запустился
            12, 32, 41 ->
                FreeTierManager.onServiceStateChanged(false)

            else -> Unit
        }
    }
}
