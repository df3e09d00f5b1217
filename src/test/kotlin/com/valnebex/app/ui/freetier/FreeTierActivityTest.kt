package com.valnebex.app.ui.freetier

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import backend.PasarguardBackend
import com.valnebex.app.AngApplication
import com.valnebex.app.handler.MmkvManager
import com.valnebex.app.pasarguard.PasarguardManager
import com.valnebex.app.service.CoreProxyService
import java.net.ServerSocket
import java.time.Duration
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = AngApplication::class)
class FreeTierActivityTest {
    /**
     * One mebibyte, 1,048,576 bytes; quotas and package sizes are given in it.
     */
    private val mb = 1024L * 1024
    /**
     * Kept open until down(), so the free node's port has something listening on it.
     */
    private val node = ServerSocket(0)
    private val backend = PasarguardBackend().start().apply {
        // Wallet 150,000; buying the 100,000 package leaves 50,000, too little for the 900,000
        // one.
        users["tok"] = PasarguardBackend.User("09120000000", "tok", "u", "", 150_000)
        freeNodes += "vless://11111111-1111-1111-1111-111111111111@127.0.0.1:${node.localPort}?security=none&type=tcp#Free-DE"
        packages += PasarguardBackend.Pkg(1, "بسته کوچک", 100_000, 10_240 * mb, 30 * 86_400)
        packages += PasarguardBackend.Pkg(2, "بسته بزرگ", 900_000, 51_200 * mb, 30 * 86_400)
        // 100 MB used of a 500 MB daily cap: the screen shows 100.0 used and 400.0 left.
        useFree("tok", 100 * mb)
    }.also {
        PasarguardManager.baseUrl = it.baseUrl
        PasarguardManager.saveSession("09120000000", "tok", "u", "${it.baseUrl}/sub/tok", "")
        // The delay test hits the backend's own info path, so measuring a node's delay succeeds
        // without outside network.
        MmkvManager.encodeSettings("pref_delay_test_url", "${it.baseUrl}/sub/tok/info")
        MmkvManager.encodeSettings("pref_http_port", ServerSocket(0).use { s -> s.localPort })
        MmkvManager.encodeSettings("pref_socks_port", ServerSocket(0).use { s -> s.localPort })
        // The manager outlives each test's application: start from a fresh screen state.
        @Suppress("UNCHECKED_CAST")
        (FreeTierManager::class.java.getDeclaredField("_uiState").apply { isAccessible = true }
            .get(FreeTierManager) as MutableStateFlow<FreeTierUiState>).value = FreeTierUiState()
    }
    @get:Rule val rule = createAndroidComposeRule<FreeTierActivity>()

    @After fun down() { backend.stop(); node.close() }

    private fun waitFor(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /** Waits for the status first: its arrival grows the quota card and moves the buttons below it. */
    private fun click(text: String) {
        waitFor("سقف روزانه: 500.0 MB")
        rule.onNodeWithText(text).performScrollTo().performClick()
    }

    /**
     * Reads the first Text of the node whose text contains the countdown label.
     */
    private fun countdown() = rule.onNodeWithText("زمان تا بازنشانی", substring = true)
        .fetchSemanticsNode().config[SemanticsProperties.Text].first().text

    @Test fun signedInShowsTodaysQuotaAndATickingCountdown() {
        waitFor("مصرف‌شده: 100.0 MB")
        waitFor("باقی‌مانده: 400.0 MB")
        waitFor("سقف روزانه: 500.0 MB")
        val before = countdown()
        // Advancing the main looper two seconds must change the countdown text.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertNotEquals(before, countdown())
    }

    @Test fun connectsToALoopbackFreeNodeAndDisconnects() {
        click("اتصال رایگان")
        waitFor("سرور: Free-DE")
        // Robolectric only records the start request; the service is built below from that same
        // intent.
        val started = shadowOf(rule.activity.application).nextStartedService
        assertEquals(CoreProxyService::class.java.name, started.component?.className)
        val service = Robolectric.buildService(CoreProxyService::class.java, started).create().startCommand(0, 1)
        assertTrue(MmkvManager.isServiceRunning())
        waitFor("وضعیت: متصل")
        click("قطع اتصال")
        rule.waitForIdle()
        // Disconnecting must request a stop of CoreProxyService; the test then destroys it itself
        // so the screen sees the service go.
        assertEquals(CoreProxyService::class.java.name, shadowOf(rule.activity.application).nextStoppedService.component?.className)
        service.destroy()
        waitFor("وضعیت: قطع")
        waitFor("اتصال رایگان")
    }

    @Test fun usingUpTheQuotaShowsTheExhaustedDialog() {
        waitFor("مصرف‌شده: 100.0 MB")
        // Another 400 MB brings usage to 500 MB, the whole cap, so connecting shows the exhausted
        // dialog instead.
        backend.useFree("tok", 400 * mb)
        click("اتصال رایگان")
        waitFor("سهمیه رایگان امروز تمام شد!")
        rule.onNodeWithText("متوجه شدم").performClick()
        rule.onNodeWithText("سهمیه رایگان امروز تمام شد!").assertDoesNotExist()
        rule.onNodeWithText("وضعیت: سهمیه امروز تمام شد").assertExists()
    }

    @Test fun refreshShowsTheNewUsage() {
        waitFor("مصرف‌شده: 100.0 MB")
        // 100 + 150 = 250 MB, shown only after the refresh button refetches the status.
        backend.useFree("tok", 150 * mb)
        rule.onNodeWithContentDescription("بروزرسانی وضعیت").performClick()
        waitFor("مصرف‌شده: 250.0 MB")
    }

    @Test fun buysAPackageWithEnoughBalanceAndNotWithTooLittle() {
        click("مشاهده و خرید بسته\u200cهای پرسرعت")
        waitFor("بسته بزرگ")
        // Purchase buttons follow package order: index 0 is the small package, index 1 the large
        // one.
        rule.onAllNodesWithText("خرید")[0].performScrollTo().performClick()
        waitFor("بسته با موفقیت فعال شد!")
        rule.onAllNodesWithText("خرید")[1].performScrollTo().performClick()
        waitFor("موجودی کیف پول کافی نیست.")
        assertEquals(50_000L, backend.users.getValue("tok").wallet)
    }
}
