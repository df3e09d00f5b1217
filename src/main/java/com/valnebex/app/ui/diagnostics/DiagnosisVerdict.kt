/*
 * A diagnosis outcome: a severity plus title and detail text, defaulting to NONE severity.
 */
package com.valnebex.app.ui.diagnostics

data class DiagnosisVerdict(
    val severity: DiagnosisSeverity = DiagnosisSeverity.NONE,
    val title: String = "",
    val detail: String = ""
)
