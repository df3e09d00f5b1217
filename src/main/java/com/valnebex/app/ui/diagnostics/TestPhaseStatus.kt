/*
 * Status of one test leg: idle, testing ping or speed, or finished.
 */
package com.valnebex.app.ui.diagnostics

enum class TestPhaseStatus {
    IDLE,
    TESTING_PING,
    TESTING_SPEED,
    DONE,
    FAILED,
    SKIPPED
}
