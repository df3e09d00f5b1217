/*
 * Drives the backup screen end to end, first with local files and then with a WebDAV server run by
 * rclone. Each test opens the screen from MainActivity's drawer with open(), which sets screen.
 * Each run() press then either answers the screen's pick-a-file request or leaves the WebDAV
 * fields to supply the target. After a restore, the tests check MmkvManager directly, and in the
 * local case also the main list. Every refused restore is checked by comparing
 * MmkvManager.exportBackup() before and after, so a rejected file or password must leave storage
 * byte-for-byte unchanged.
 */
package com.valnebex.app.ui.backup

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.lifecycle.Lifecycle
import com.valnebex.app.handler.MmkvManager
import com.valnebex.app.ui.logcat.LogcatActivity
import com.valnebex.app.ui.main.MainActivity
import com.valnebex.app.ui.main.MainFixture
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import org.junit.After
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Backup and restore, opened from the main screen's drawer over MainFixture's servers. */
@RunWith(RobolectricTestRunner::class)
class BackupActivityTest {
    /**
     * Built before the rule launches MainActivity, so the drawer and server list see the fixture's
     * servers; closed after each test.
     */
    private val f = MainFixture()
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    @After fun down() = f.close()

    private lateinit var screen: BackupActivity
    /**
     * Wiped and recreated each time the test class is instantiated, so files from an earlier test
     * never leak into the next, and the WebDAV server serves this same folder.
     */
    private val dir = File("target/backup-test").apply { deleteRecursively(); mkdirs() }

    /**
     * Opens the drawer by its content description, scrolls the item into view, clicks it, and lets
     * the resulting intent be recorded before returning.
     */
    private fun drawer(label: String) {
        rule.onNodeWithContentDescription("باز کردن منو").performClick()
        rule.onNodeWithText(label).performScrollTo().performClick()
        rule.waitForIdle()
    }
    private fun open() {
        drawer("گزارش‌ها")
        // nextStartedActivity pops the queue, so consuming the logs intent here leaves the backup
        // intent as the next one read below.
        assertEquals(LogcatActivity::class.java.name, shadowOf(rule.activity).nextStartedActivity.component!!.className)
        drawer("پشتیبان‌گیری و بازیابی")
        // The compose rule only hosts MainActivity, so BackupActivity is built separately from the
        // recorded intent; run() reads its shadow for pending picker requests.
        screen = Robolectric.buildActivity(BackupActivity::class.java, shadowOf(rule.activity).nextStartedActivity).setup().get()
    }
    /** Clicks [button], then waits for [status]. */
    private fun run(button: String, status: String, picked: File? = null) {
        rule.onNodeWithText(button).performScrollTo().performClick()
        rule.waitForIdle()
        // With a file, the click must have started an activity for result; answering it with
        // RESULT_OK and a file Uri stands in for the document picker.
        picked?.let {
            val s = shadowOf(screen)
            s.receiveResult(s.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(it)))
        }
        // Substring match, since a status such as "HTTP 401" is only part of the shown message.
        rule.waitUntil(20_000) { rule.onAllNodesWithText(status, substring = true).fetchSemanticsNodes().isNotEmpty() }
    }
    /**
     * getValue throws if the fixture has no server with that remark.
     */
    private val berlin get() = f.guids.getValue("Berlin 1")
    /**
     * A restore counts only if both the stored config and the server list hold the guid again.
     */
    private fun hasBerlin() = MmkvManager.decodeServerConfig(berlin) != null && berlin in MmkvManager.decodeAllServerList()

    @Test fun localRoundTripRefusesANonBackupAndTheMainScreenShowsTheRestoredServers() {
        open()
        val backup = File(dir, "b.json")
        run("پشتیبان‌گیری", "پشتیبان ذخیره شد", backup)
        MmkvManager.removeServer(berlin)
        // Cycling MainActivity through pause and resume before reading the list shows that the
        // removal reached the main screen.
        rule.activityRule.scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        drawer("سرورها")
        rule.onNodeWithText("Berlin 1").assertDoesNotExist()

        val kept = MmkvManager.exportBackup()
        // Valid JSON whose format field is not the app's, so the restore must reject it by content
        // rather than by parse failure.
        val other = File(dir, "other.json").apply { writeText("{\"format\":\"x\"}") }
        run("بازیابی", "این فایل پشتیبان این برنامه نیست", other)
        // The refused restore must not touch storage: the export equals the one taken just before.
        assertEquals(kept, MmkvManager.exportBackup())
        run("بازیابی", "بازیابی انجام شد", backup)
        assertTrue(hasBerlin())

        screen.finish()
        // With the backup screen finished, MainActivity resumes again and its list must now
        // include the restored server.
        rule.activityRule.scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        rule.waitForIdle()
        // The list keeps its first shown row (Berlin 2) in place: Berlin 1 comes back above it.
        rule.onAllNodes(hasScrollToIndexAction() and hasAnyDescendant(hasText("Berlin 2"))).onLast().performScrollToNode(hasText("Berlin 1"))
    }

    @Test fun webDavRoundTripAgainstRcloneRefusesAWrongPasswordAndAMissingUrl() {
        open()
        // Switches the target to WebDAV; with no URL typed yet, the backup is refused with the
        // missing-address status.
        rule.onNodeWithText("سرور وب‌داو").performClick()
        run("پشتیبان‌گیری", "آدرس وب‌داو وارد نشده است")
        // Asks the OS for a free port and releases it so rclone can bind it.
        val port = ServerSocket(0).use { it.localPort }
        // Needs rclone on the PATH; it serves dir with user u and password p, so an uploaded
        // w.json lands beside the local test files.
        val rclone = ProcessBuilder("rclone", "serve", "webdav", dir.path, "--addr", "127.0.0.1:$port", "--user", "u", "--pass", "p")
            .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
        try {
            // Polls until a TCP connect succeeds, i.e. rclone is listening.
            rule.waitUntil(20_000) { runCatching { Socket("127.0.0.1", port).close() }.isSuccess }
            // The three text fields are taken by position: URL, user, password.
            val fields = rule.onAllNodes(hasSetTextAction())
            fields[0].performTextInput("http://127.0.0.1:$port/w.json")
            fields[1].performTextInput("u")
            fields[2].performTextInput("p")
            run("پشتیبان‌گیری", "پشتیبان ذخیره شد")
            // The uploaded backup file must contain the guid of the server being removed next.
            assertTrue(File(dir, "w.json").readText().contains(berlin))
            MmkvManager.removeServer(berlin)

            fields[2].performTextReplacement("wrong")
            val kept = MmkvManager.exportBackup()
            // With the wrong password rclone answers 401, the status shows it, and storage stays
            // as it was.
            run("بازیابی", "HTTP 401")
            assertEquals(kept, MmkvManager.exportBackup())
            fields[2].performTextReplacement("p")
            run("بازیابی", "بازیابی انجام شد")
            assertTrue(hasBerlin())
        } finally {
            // destroy only signals the process; waitFor blocks until it has exited.
            rclone.destroy()
            rclone.waitFor()
        }
    }
}
