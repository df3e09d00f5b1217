/*
 * Outcome of one test leg; a null ping or speed means no value is recorded.
 */
package com.valnebex.app.ui.diagnostics

data class NetworkLegResult(
    val status: TestPhaseStatus = TestPhaseStatus.IDLE,
    val pingMs: Long? = null,
    val speedMbps: Double? = null,
    val progress: Float = 0f,
    val errorMessage: String? = null
)
