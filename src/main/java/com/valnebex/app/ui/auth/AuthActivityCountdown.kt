/*
 * Waits one second and decrements the countdown state, unless it has already reached zero.
 */
package com.valnebex.app.ui.auth

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

suspend fun countdownTick(countdownSeconds: MutableState<Int>) {
    if (countdownSeconds.value > 0) {
        delay(1000)
        countdownSeconds.value -= 1
    }
}
