/*
 * One snapshot of the diagnostics screen: running flag, connection info, separate direct and VPN
 * leg results, and the verdict.
 */
package com.valnebex.app.ui.diagnostics

data class NetworkDiagnosticsUiState(
    val isRunning: Boolean = false,
    val isVpnConnected: Boolean = false,
    val connectionTypeLabel: String = "",
    val directResult: NetworkLegResult = NetworkLegResult(),
    val vpnResult: NetworkLegResult = NetworkLegResult(),
    val verdict: DiagnosisVerdict = DiagnosisVerdict()
)
