/*
 * Fetches branding and stores it in the given state only on success; failures and exceptions leave
 * the previous value unchanged.
 */
package com.valnebex.app.ui.main

import androidx.compose.runtime.MutableState
import com.valnebex.app.pasarguard.PasarguardManager

/**
 * Loads branding and updates UI state.
 */
internal suspend fun loadBranding(
    state: MutableState<PasarguardManager.BrandingInfo?>
) {
    try {
        val r = PasarguardManager.fetchBranding()
        // Checking isSuccess first keeps getOrThrow from throwing.
        if (r.isSuccess) {
            state.value = r.getOrThrow()
        }
    } catch (_: Exception) {
    }
}
