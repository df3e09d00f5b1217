package com.valnebex.app.ui.main

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.valnebex.app.dto.entities.ProfileItem
import com.valnebex.app.fmt.VlessFmt
import com.valnebex.app.handler.MmkvManager
import com.valnebex.app.ui.server.ServerEditActivity
import java.io.File
import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The add and more menus, the share dialog and the editor, with MainFixture's two groups. */
@RunWith(RobolectricTestRunner::class)
class Issue6MenusTest {
    private val f = MainFixture()
    private val app = RuntimeEnvironment.getApplication()
    private val clipboard = app.getSystemService(ClipboardManager::class.java)!!

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @After
    fun tearDown() = f.close()

    private val vm get() = rule.activity.viewModel
    private fun click(text: String) = rule.onNodeWithText(text).performClick().also { rule.waitForIdle() }
    private fun menu(icon: String, item: String) {
        rule.onNodeWithContentDescription(icon).performClick()
        click(item)
    }
    private fun shown(text: String) = rule.onNodeWithText(text).assertExists()
    private fun clip() = clipboard.primaryClip!!.getItemAt(0).text.toString()
    private fun names(sub: String) = MmkvManager.decodeServerList(sub).map { MmkvManager.decodeServerConfig(it)!!.remarks }
    private fun openGroup(tab: String) {
        vm.onAction(MainAction.RefreshGroups)
        rule.onNodeWithContentDescription("باز کردن منو").performClick()
        rule.onNodeWithText("سرورها").performScrollTo().performClick()
        click(tab)
    }
    private fun share(remarks: String, option: String) {
        rule.onAllNodes(hasClickAction() and hasParent(hasText(remarks)))[0].performClick()
        click(option)
    }

    @Test
    fun clipboardAndFileImportEveryLinkAndNothingFromOtherText() {
        clipboard.setPrimaryClip(ClipData.newPlainText("", "vless://a1@127.0.2.1:443?security=tls#Imp 1\nvless://a2@127.0.2.2:443#Imp 2"))
        menu("افزودن", "وارد کردن از کلیپ‌بورد")
        shown("2 سرور اضافه شد")
        assertEquals(listOf("Imp 1", "Imp 2"), names(""))
        clipboard.setPrimaryClip(ClipData.newPlainText("", "سلام\nhttps://example.org"))
        menu("افزودن", "وارد کردن از کلیپ‌بورد")
        shown("کانفیگ معتبری پیدا نشد")
        assertEquals(8, MmkvManager.decodeAllServerList().size)

        menu("افزودن", "وارد کردن از فایل")
        val file = File.createTempFile("links", ".txt").apply { writeText("vless://b1@127.0.2.3:8443#File 1\r\nvless://b2@127.0.2.4:8443#File 2\n") }
        val request = shadowOf(rule.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        shadowOf(rule.activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        rule.waitForIdle()
        assertEquals(listOf("Imp 1", "Imp 2", "File 1", "File 2"), names(""))
    }

    /** Opens the editor the main screen asked for, types [fields] (label to text) and saves. */
    private fun editAndSave(vararg fields: Pair<String, String>) {
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(ServerEditActivity::class.java.name, intent.component!!.className)
        Robolectric.buildActivity(ServerEditActivity::class.java, intent).setup()
        fields.forEach { (label, text) -> rule.onNode(hasSetTextAction() and hasText(label)).performTextReplacement(text) }
        click("ذخیره")
    }

    @Test
    fun manualImportAndEditSaveThroughTheEditor() {
        menu("افزودن", "افزودن دستی VLESS")
        println("DBG status=" + vm.uiState.value.statusText + " act=" + shadowOf(rule.activity).peekNextStartedActivity() + " app=" + shadowOf(app).peekNextStartedActivity())
        editAndSave("نام" to "Manual", "آدرس" to "127.0.3.1", "پورت" to "443", "شناسه (UUID)" to "id-1", "کلید عمومی Reality" to "pbk1")
        val added = MmkvManager.decodeAllServerList().map { MmkvManager.decodeServerConfig(it)!! }.single { it.remarks == "Manual" }
        assertEquals(listOf("127.0.3.1", "443", "id-1", "pbk1"), listOf(added.server, added.serverPort, added.password, added.publicKey))

        openGroup("Sub B")
        rule.onAllNodes(hasClickAction() and hasParent(hasText("Istanbul 1")))[1].performClick()
        editAndSave("نام" to "Istanbul X", "پورت" to "8443")
        val edited = MmkvManager.decodeServerConfig(f.guids.getValue("Istanbul 1"))!!
        assertEquals(listOf("Istanbul X", "8443", f.subB), listOf(edited.remarks, edited.serverPort, edited.subscriptionId))
    }

    @Test
    fun shareGivesLinkQrAndFullConfigAndACustomProfileOnlyItsConfig() {
        openGroup("Sub A")
        val berlin = MmkvManager.decodeServerConfig(f.guids.getValue("Berlin 1"))!!
        share("Berlin 1", "کپی لینک در کلیپ‌بورد")
        assertEquals(VlessFmt.toUri(berlin), clip())
        share("Berlin 1", "کد QR")
        shown(VlessFmt.toUri(berlin))
        val qr = qrCodeBitmap(VlessFmt.toUri(berlin))
        val pixels = IntArray(qr.width * qr.height).also { qr.getPixels(it, 0, qr.width, 0, 0, qr.width, qr.height) }
        assertEquals(VlessFmt.toUri(berlin), QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(qr.width, qr.height, pixels)))).text)
        click("بستن")
        share("Berlin 1", "کپی کانفیگ کامل")
        assertTrue(clip().contains("\"outbounds\"") && clip().contains(berlin.server!!))

        val json = """{"remarks":"Custom 1","outbounds":[{"protocol":"freedom"}]}"""
        vm.onAction(MainAction.ImportBatchConfig(json))
        click("همه")
        vm.onAction(MainAction.Search("Custom"))
        rule.onAllNodes(hasClickAction() and hasParent(hasText("Custom 1")))[0].performClick()
        rule.onNodeWithText("کد QR").assertDoesNotExist()
        click("کپی کانفیگ کامل")
        assertEquals(json, clip())
    }

    @Test
    fun moreMenuTestsSortsAndRemovesInvalidServers() {
        val dead = MmkvManager.encodeServerConfig("", ProfileItem(remarks = "Dead", server = "127.0.0.1", serverPort = "1", password = "u", subscriptionId = f.subA))
        MmkvManager.encodeServerList(listOf(dead) + MmkvManager.decodeAllServerList().minus(dead))
        openGroup("Sub A")
        menu("بیشتر", "تست TCP همه سرورها")
        rule.waitUntil(10_000) { !vm.uiState.value.isTesting }
        shown("-1 میلی‌ثانیه")
        menu("بیشتر", "مرتب‌سازی بر اساس نتیجه تست")
        assertEquals("Dead", names(f.subA).last())
        menu("بیشتر", "حذف سرورهای نامعتبر")
        assertEquals(listOf("Amsterdam 1", "Berlin 1", "Berlin 2"), names(f.subA).sorted())

        // A delay URL that never answers keeps the real test running until it is cancelled.
        val silent = ServerSocket(0)
        MmkvManager.encodeSettings("pref_delay_test_url", "http://127.0.0.1:${silent.localPort}/")
        menu("بیشتر", "تست واقعی همه سرورها")
        menu("بیشتر", "لغو تست")
        assertTrue(!vm.uiState.value.isTesting)
        MmkvManager.encodeSettings("pref_delay_test_url", "http://127.0.0.1:${f.lo.web.address.port}/generate_204")
        menu("بیشتر", "تست واقعی همه سرورها")
        rule.waitUntil(10_000) { !vm.uiState.value.isTesting }
        assertTrue(vm.serverGroupState(f.subA).value.rows.all { it.testDelayMillis > 0 })
        silent.close()
    }

    @Test
    fun moreMenuRemovesDuplicatesExportsRemovesAllAndUpdates() {
        MmkvManager.encodeServerConfig("", MmkvManager.decodeServerConfig(f.guids.getValue("Berlin 1"))!!.copy(remarks = "Berlin copy"))
        openGroup("Sub A")
        menu("بیشتر", "حذف سرورهای تکراری")
        assertEquals(listOf("Berlin 1", "Berlin 2", "Amsterdam 1"), names(f.subA))
        menu("بیشتر", "خروجی همه به کلیپ‌بورد")
        assertEquals(names(f.subA), clip().lines().map { VlessFmt.parse(it)!!.remarks })
        menu("بیشتر", "حذف همه سرورها")
        click("حذف")
        assertEquals(emptyList<String>(), names(f.subA))
        assertEquals(3, names(f.subB).size)

        f.signIn()
        f.backend.servers += listOf("vless://n1@127.0.4.1:443#New 1", "vless://n2@127.0.4.2:443#New 2")
        menu("بیشتر", "بروزرسانی اشتراک‌ها")
        rule.waitUntil(10_000) { names(f.subA).size == 2 }
        assertNull(MmkvManager.decodeServerConfig(f.guids.getValue("Berlin 2")))
    }
}
