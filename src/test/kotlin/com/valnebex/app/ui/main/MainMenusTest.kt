package com.valnebex.app.ui.main

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.lifecycle.Lifecycle
import backend.PasarguardBackend.Announcement
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.client.android.Intents
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.valnebex.app.dto.entities.ProfileItem
import com.valnebex.app.fmt.VlessFmt
import com.valnebex.app.handler.MmkvManager
import com.valnebex.app.pasarguard.PasarguardManager
import com.valnebex.app.ui.server.ServerEditActivity
import java.io.File
import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The add and more menus, the share dialog, the editor and the notifications, with MainFixture's two groups. */
@RunWith(RobolectricTestRunner::class)
class MainMenusTest {
    /**
     * Built before the rule launches MainActivity, so servers and the backend URL are stored
     * before the screen first reads them.
     */
    private val f = MainFixture()
    private val app = RuntimeEnvironment.getApplication()
    private val clipboard = app.getSystemService(ClipboardManager::class.java)!!

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @After
    fun tearDown() = f.close()

    private val vm get() = rule.activity.viewModel
    private fun click(text: String) = rule.onNodeWithText(text).performClick().also { rule.waitForIdle() }
    /**
     * Opens the add menu, then clicks an entry by its text.
     */
    private fun add(item: String) = rule.onNodeWithContentDescription("افزودن").performClick().also { click(item) }
    private fun more(item: String) = rule.onNodeWithContentDescription("بیشتر").performClick().also { click(item) }
    private fun until(done: () -> Boolean) = rule.waitUntil(10_000, done)
    /**
     * Reads only the first clip item as text, and fails if nothing was copied.
     */
    private fun clip() = clipboard.primaryClip!!.getItemAt(0).text.toString()
    private fun setClip(text: String) = clipboard.setPrimaryClip(ClipData.newPlainText("", text))
    /**
     * Returns the remarks of a group's servers in the order MmkvManager stores them.
     */
    private fun names(sub: String) = MmkvManager.decodeServerList(sub).map { MmkvManager.decodeServerConfig(it)!!.remarks }
    /**
     * Clicks the i-th clickable child of the row showing remarks. The tests use 0 for the share
     * menu, 1 for edit and 2 for remove.
     */
    private fun rowButton(remarks: String, i: Int) = rule.onAllNodes(hasClickAction() and hasParent(hasText(remarks)))[i].performClick()
    private fun openGroup(tab: String) {
        // Refreshes the view model's groups, so the tabs match what is stored before the drawer
        // opens the server list.
        vm.onAction(MainAction.RefreshGroups)
        rule.onNodeWithContentDescription("باز کردن منو").performClick()
        rule.onNodeWithText("سرورها").performScrollTo().performClick()
        click(tab)
    }

    @Test
    fun clipboardAndFileImportEveryLinkAndNothingFromOtherText() {
        // Two links on two lines, and both must be imported in order.
        setClip("vless://a1@127.0.2.1:443?security=tls#Imp 1\nvless://a2@127.0.2.2:443#Imp 2")
        add("وارد کردن از کلیپ‌بورد")
        rule.onNodeWithText("2 سرور اضافه شد").assertExists()
        // Plain text and an https URL hold no config, so nothing is added and the no-config
        // message shows.
        setClip("سلام\nhttps://example.org")
        add("وارد کردن از کلیپ‌بورد")
        rule.onNodeWithText("کانفیگ معتبری پیدا نشد").assertExists()
        assertEquals(listOf("Imp 1", "Imp 2"), names(""))

        add("وارد کردن از فایل")
        // Uses CRLF line ends and a trailing newline, and both must still yield exactly two
        // servers.
        val file = File.createTempFile("links", ".txt").apply { writeText("vless://b1@127.0.2.3:8443#File 1\r\nvless://b2@127.0.2.4:8443#File 2\n") }
        // The menu only asks for a GET_CONTENT result. The file's URI is then handed back as if
        // the user had picked it.
        val request = shadowOf(rule.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        shadowOf(rule.activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        rule.waitForIdle()
        assertEquals(listOf("Imp 1", "Imp 2", "File 1", "File 2"), names(""))
    }

    /** Opens the editor the main screen asked for, types [fields] (label to text) and saves. */
    private fun editAndSave(vararg fields: Pair<String, String>) {
        // Takes the editor start queued by the main screen's last action. Starts are consumed, so
        // each call needs a new request.
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(ServerEditActivity::class.java.name, intent.component!!.className)
        val editor = Robolectric.buildActivity(ServerEditActivity::class.java, intent).setup()
        // Each field is found by its label among editable nodes, and its whole text is replaced.
        fields.forEach { (label, text) -> rule.onNode(hasSetTextAction() and hasText(label)).performTextReplacement(text) }
        // Robolectric's touches reach only the first window: the button's click action is run directly.
        rule.onNodeWithText("ذخیره").performSemanticsAction(SemanticsActions.OnClick)
        // The editor finishes after a successful save.
        assertTrue(editor.get().isFinishing)
        // Runs the editor through the rest of its lifecycle, so it does not stay alive into later
        // steps.
        editor.pause().stop().destroy()
    }

    @Test
    fun manualImportAndEditSaveThroughTheEditor() {
        openGroup("Sub B")
        // Button 1 of the row is edit.
        rowButton("Istanbul 1", 1)
        editAndSave("نام" to "Istanbul X", "پورت" to "8443")
        val edited = MmkvManager.decodeServerConfig(f.guids.getValue("Istanbul 1"))!!
        // Editing keeps the server's guid and its group, and changes only the typed fields.
        assertEquals(listOf("Istanbul X", "8443", f.subB), listOf(edited.remarks, edited.serverPort, edited.subscriptionId))

        add("افزودن دستی VLESS")
        editAndSave("نام" to "Manual", "آدرس" to "127.0.3.1", "پورت" to "443", "شناسه (UUID)" to "id-1", "کلید عمومی Reality" to "pbk1")
        val added = MmkvManager.decodeServerConfig(MmkvManager.decodeServerList("").single())!!
        assertEquals(listOf("Manual", "127.0.3.1", "443", "id-1", "pbk1"), listOf(added.remarks, added.server, added.serverPort, added.password, added.publicKey))
    }

    @Test
    fun shareGivesLinkQrAndFullConfigAndACustomProfileOnlyItsConfig() {
        openGroup("Sub A")
        // The expected link is encoded from the stored profile, the same way the share menu must
        // encode it.
        val link = VlessFmt.toUri(MmkvManager.decodeServerConfig(f.guids.getValue("Berlin 1"))!!)
        rowButton("Berlin 1", 0).also { click("کپی لینک در کلیپ‌بورد") }
        assertEquals(link, clip())
        rowButton("Berlin 1", 0).also { click("کد QR") }
        rule.onNodeWithText(link).assertExists()
        // Renders the app's QR bitmap and decodes it with ZXing, so the image itself must carry
        // the link, not just the caption.
        val qr = qrCodeBitmap(link)
        // getPixels fills the pixels row by row with a stride equal to the width, which is the
        // layout RGBLuminanceSource expects.
        val pixels = IntArray(qr.width * qr.height).also { qr.getPixels(it, 0, qr.width, 0, 0, qr.width, qr.height) }
        assertEquals(link, QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(qr.width, qr.height, pixels)))).text)
        click("بستن")
        rowButton("Berlin 1", 0).also { click("کپی کانفیگ کامل") }
        assertTrue(clip().contains("\"outbounds\"") && clip().contains("127.0.1.1"))

        val json = """{"remarks":"Custom 1","outbounds":[{"protocol":"freedom"}]}"""
        // Imported straight through the view model. The search plus the all tab bring it into view
        // whatever group it lands in.
        vm.onAction(MainAction.ImportBatchConfig(json))
        vm.onAction(MainAction.Search("Custom"))
        click("همه")
        rowButton("Custom 1", 0)
        // A custom profile has no share link, so there is no QR entry, and its full config is the
        // JSON exactly as imported.
        rule.onNodeWithText("کد QR").assertDoesNotExist()
        click("کپی کانفیگ کامل")
        assertEquals(json, clip())
    }

    @Test
    fun moreMenuTestsSortsAndRemovesInvalidServers() {
        val dead = MmkvManager.encodeServerConfig("", ProfileItem(remarks = "Dead", server = "127.0.0.1", serverPort = "1", password = "u", subscriptionId = f.subA))
        MmkvManager.encodeServerList(listOf(dead) + MmkvManager.decodeAllServerList().minus(dead))
        openGroup("Sub A")
        more("تست TCP همه سرورها")
        until { !vm.uiState.value.isTesting }
        // -1 is the failed result of the first row, the dead server.
        assertEquals(-1L, vm.serverGroupState(f.subA).value.rows.first().testDelayMillis)
        more("مرتب‌سازی بر اساس نتیجه تست")
        // The sort puts failures last.
        assertEquals("Dead", names(f.subA).last())
        more("حذف سرورهای نامعتبر")
        // Removing invalid servers drops only Dead. Their order is not checked here, hence
        // sorted().
        assertEquals(listOf("Amsterdam 1", "Berlin 1", "Berlin 2"), names(f.subA).sorted())

        // A delay URL that never answers keeps the real test running until it is cancelled.
        ServerSocket(0).use { silent ->
            MmkvManager.encodeSettings("pref_delay_test_url", "http://127.0.0.1:${silent.localPort}/")
            more("تست واقعی همه سرورها")
            more("لغو تست")
            // Cancelling must end testing at once, without waiting for the silent requests.
            assertFalse(vm.uiState.value.isTesting)
            // Points the delay test at the Loopback helper's web server, which does answer, so the
            // run can finish.
            MmkvManager.encodeSettings("pref_delay_test_url", "http://127.0.0.1:${f.lo.web.address.port}/generate_204")
            more("تست واقعی همه سرورها")
            until { !vm.uiState.value.isTesting }
        }
        // After the answered run, every row of Sub A has a positive delay.
        assertTrue(vm.serverGroupState(f.subA).value.rows.all { it.testDelayMillis > 0 })
    }

    @Test
    fun moreMenuRemovesDuplicatesExportsRemovesAllAndUpdates() {
        // Stores a copy of Berlin 1 that differs only in remarks, as a new entry.
        MmkvManager.encodeServerConfig("", MmkvManager.decodeServerConfig(f.guids.getValue("Berlin 1"))!!.copy(remarks = "Berlin copy"))
        openGroup("Sub A")
        more("حذف سرورهای تکراری")
        // Only the copy is removed, and the originals keep their order.
        assertEquals(listOf("Berlin 1", "Berlin 2", "Amsterdam 1"), names(f.subA))
        more("خروجی همه به کلیپ‌بورد")
        // The export holds one share link per line, in stored order.
        assertEquals(names(f.subA), clip().lines().map { VlessFmt.parse(it)!!.remarks })
        more("حذف همه سرورها")
        // Confirms in the removal dialog.
        click("حذف")
        // Removing all clears only the open group: Sub B keeps its three servers.
        assertEquals(listOf(0, 3), listOf(names(f.subA).size, names(f.subB).size))

        f.signIn()
        // The backend's subscription now lists two new links. After an update they replace Sub A's
        // servers, which is polled for because the update is asynchronous.
        f.backend.servers += listOf("vless://n1@127.0.4.1:443#New 1", "vless://n2@127.0.4.2:443#New 2")
        more("بروزرسانی اشتراک‌ها")
        until { names(f.subA) == listOf("New 1", "New 2") }
    }

    @Test
    fun announcementBadgeCountsTheUnseenAndTheListShowsPinnedFirst() {
        f.backend.announcements += listOf(Announcement(1, "خبر قدیمی", "متن یک"), Announcement(2, "خبر تازه", "متن دو"),
            Announcement(3, "سنجاق‌شده", "متن سه", pinned = true))
        // Announcement 1 is seen before sign-in, so only 2 and 3 are unseen and the badge should
        // read 2.
        PasarguardManager.markAnnouncementSeen(1)
        f.signIn()
        // Moving down to STARTED and back to RESUMED replays a return to the screen after sign-in.
        rule.activityRule.scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        val badge = { n: String -> rule.onAllNodes(hasContentDescription("اطلاعیه\u200cها") and hasText(n)).fetchSemanticsNodes().isNotEmpty() }
        until { badge("2") }
        rule.onNodeWithContentDescription("اطلاعیه\u200cها").performClick()
        val top = { t: String -> rule.onNodeWithText(t).fetchSemanticsNode().boundsInRoot.top }
        // Compares top edges: the pinned item sits above announcement 1, which sits above
        // announcement 2's text.
        assertTrue(top("📌 سنجاق‌شده") < top("خبر قدیمی") && top("خبر قدیمی") < top("متن دو"))
        // Opening the list marks the shown items seen, so the badge no longer reads 2.
        assertTrue(PasarguardManager.isAnnouncementSeen(3))
        click("بستن")
        assertFalse(badge("2"))
    }

    /** Plays the scanner's answer to the add menu's QR entry. */
    private fun scan(result: Int, text: String? = null) {
        add("وارد کردن از کد QR")
        val request = shadowOf(rule.activity).nextStartedActivityForResult
        // The scan intent must resolve to an activity, or the menu entry could start nothing.
        assertNotNull(app.packageManager.resolveActivity(request.intent, 0))
        // Intents.Scan.RESULT is the extra carrying the scanned text, and it is null for a
        // cancelled scan.
        shadowOf(rule.activity).receiveResult(request.intent, result, Intent().putExtra(Intents.Scan.RESULT, text))
        rule.waitForIdle()
    }

    @Test
    fun scannedVlessLinkIsImported() {
        scan(Activity.RESULT_OK, "vless://q1@127.0.2.5:443?security=tls#QR 1")
        assertEquals(listOf("QR 1"), names(""))
    }

    @Test
    fun cancelledScanImportsNothing() {
        scan(Activity.RESULT_CANCELED)
        assertEquals(emptyList<String>(), names(""))
        rule.onNodeWithText("کانفیگ معتبری پیدا نشد").assertDoesNotExist()
    }
}
