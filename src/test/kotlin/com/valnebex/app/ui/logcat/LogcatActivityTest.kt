/*
 * Checks the logs screen's refresh, search filter and clear actions against lines written through
 * LogUtil.
 */
package com.valnebex.app.ui.logcat

import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.valnebex.app.util.LogUtil
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The logs screen; logcat is stubs/logcat over Robolectric's log file. */
@RunWith(RobolectricTestRunner::class)
class LogcatActivityTest {
    @get:Rule val rule = createAndroidComposeRule<LogcatActivity>()

    /**
     * True once at least one node shows exactly this text.
     */
    private fun line(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    @Test fun theAppsLineShowsSearchNarrowsAndClearEmpties() {
        LogUtil.i("LogcatTest", "first marker")
        LogUtil.w("LogcatTest", "second marker")
        // Lines written through LogUtil appear only after a refresh.
        rule.onNodeWithContentDescription("بروزرسانی").performClick()
        rule.onNodeWithContentDescription("جستجو").performClick()
        // Typing "MARKER" in capitals still matches both lowercase lines, so the search ignores
        // case.
        rule.onNode(hasSetTextAction()).performTextInput("MARKER")
        rule.waitUntil(10_000) { line("W/LogcatTest: second marker") }
        // Exactly the two lines written by this test carry the tag.
        rule.onAllNodesWithText("LogcatTest", substring = true).assertCountEquals(2)
        // Narrowing to "first" must hide the warning line.
        rule.onNode(hasSetTextAction()).performTextReplacement("first")
        rule.waitForIdle()
        rule.onNodeWithText("I/LogcatTest: first marker").assertExists()
        rule.onNodeWithText("W/LogcatTest: second marker").assertDoesNotExist()

        rule.onNodeWithContentDescription("پاک کردن گزارش").performClick()
        // Clearing empties the log, so the old line must disappear.
        rule.waitUntil(10_000) { !line("I/LogcatTest: first marker") }
        LogUtil.i("LogcatTest", "first marker again")
        rule.onNodeWithContentDescription("بروزرسانی").performClick()
        // Logging still works after a clear: a new line shows on the next refresh.
        rule.waitUntil(10_000) { line("I/LogcatTest: first marker again") }
    }
}
