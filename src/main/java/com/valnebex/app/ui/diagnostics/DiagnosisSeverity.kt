/*
 * Severity levels for a diagnosis verdict; NONE is the verdict's default.
 */
package com.valnebex.app.ui.diagnostics

enum class DiagnosisSeverity {
    NONE,
    SUCCESS,
    INFO,
    WARNING,
    ERROR
}
