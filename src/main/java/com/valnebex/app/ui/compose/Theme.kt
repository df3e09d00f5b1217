package com.valnebex.app.ui.compose

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * The app's Material 3 theme: light or dark colour scheme after the system setting.
 * Layout direction (RTL for Persian) comes from the locale.
 */
@Composable
fun AppTheme(content: @Composable () -> Unit) {
    // Only the primary colour differs between light and dark. The secondary colour is the same
    // brand colour in both.
    val colors = if (isSystemInDarkTheme()) {
        darkColorScheme(primary = Color(0xFF90CAF9), secondary = AppDesignTokens.brandSecondary)
    } else {
        lightColorScheme(primary = Color(0xFF1565C0), secondary = AppDesignTokens.brandSecondary)
    }
    MaterialTheme(colorScheme = colors, content = content)
}

/**
 * Fixed brand and status colours shared by the screens.
 */
object AppDesignTokens {
    /**
     * These hold the same values as colorConfigType, colorPing and colorPingRed in Colors.kt.
     */
    val brandSecondary = Color(0xFF00897B)
    val success = Color(0xFF2E7D32)
    val error = Color(0xFFC62828)
}
