/*
 * Base activity that sets each subclass's Compose content inside AppTheme during onCreate.
 * Subclasses supply only ScreenContent. An onCreate override must call super, as @CallSuper
 * requires, or no UI is set.
 */
package com.valnebex.app.ui.base

import android.os.Bundle
import androidx.activity.enableEdgeToEdge
import androidx.activity.compose.setContent
import androidx.annotation.CallSuper
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.runtime.Composable
import com.valnebex.app.handler.AppLocaleManager
import com.valnebex.app.ui.compose.AppTheme

abstract class BaseComponentActivity : AppCompatActivity() {

    @CallSuper
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Apply the app locale, then draw content edge-to-edge behind the system bars.
        AppLocaleManager.onActivityCreated(this)
        enableEdgeToEdge()
        setContent {
            AppTheme {
                ScreenContent()
            }
        }
    }

    @Composable
    protected abstract fun ScreenContent()
}
