/*
 * Shows the network diagnostics screen from the view model's state, refreshes status on every
 * resume, and passes back and start-test actions to the activity and view model.
 */
package com.valnebex.app.ui.diagnostics

import androidx.activity.viewModels
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.valnebex.app.ui.base.BaseComponentActivity

class NetworkDiagnosticsActivity : BaseComponentActivity() {

    private val viewModel: NetworkDiagnosticsViewModel by viewModels()

    /**
     * Runs each time the screen comes back to the foreground, not only when it is first created.
     */
    override fun onResume() {
        super.onResume()
        viewModel.refreshEnvironmentStatus()
    }

    @Composable
    override fun ScreenContent() {
        // Collected only while the activity is at least started.
        val uiState by viewModel.uiState.collectAsStateWithLifecycle()
        NetworkDiagnosticsScreen(
            uiState = uiState,
            onBack = { finish() },
            onStartTest = { viewModel.startDiagnostics() }
        )
    }
}
