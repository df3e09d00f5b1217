package com.valnebex.app.ui.main

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.lifecycle.Lifecycle
import backend.PasarguardBackend
import com.valnebex.app.core.Loopback
import com.valnebex.app.dto.entities.ProfileItem
import com.valnebex.app.dto.entities.SubscriptionItem
import com.valnebex.app.handler.MmkvManager
import com.valnebex.app.handler.SmartConnectionManager
import com.valnebex.app.handler.SmartServerSelector
import com.valnebex.app.pasarguard.PasarguardManager
import com.valnebex.app.ui.AboutActivity
import com.valnebex.app.ui.account.AccountActivity
import com.valnebex.app.ui.auth.AuthActivity
import com.valnebex.app.ui.diagnostics.NetworkDiagnosticsActivity
import com.valnebex.app.ui.freetier.FreeTierManager
import com.valnebex.app.ui.support.SupportChatActivity
import java.net.InetAddress
import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Two subscription groups of loopback servers (127.0.1.x), the backend stand-in and the core service driver. */
internal class MainFixture : AutoCloseable {
    val lo = Loopback()
    val backend = PasarguardBackend().start()
    /**
     * Keeps every server's listening socket open, so TCP tests reach it. close() releases them.
     */
    private val sockets = mutableListOf<ServerSocket>()
    /** remarks → guid */
    val guids = LinkedHashMap<String, String>()
    /**
     * Sub A's URL is the backend's /sub/tok path, the same one signIn saves as the account's
     * subscription.
     */
    val subA = MmkvManager.encodeSubscription("", SubscriptionItem("Sub A", "${backend.baseUrl}/sub/tok", addedTime = 1))
    val subB = MmkvManager.encodeSubscription("", SubscriptionItem("Sub B", "", addedTime = 2))

    init {
        PasarguardManager.baseUrl = backend.baseUrl
        // Clears the selector's cache, so results from an earlier fixture do not carry over.
        SmartServerSelector.invalidateCache()
        listOf("Berlin 1", "Berlin 2", "Amsterdam 1").forEach { server(it, subA) }
        listOf("Istanbul 1", "Istanbul 2", "Istanbul 3").forEach { server(it, subB) }
    }

    /**
     * Port 0 with a backlog of 50 binds a free port on that loopback address. The socket is kept
     * until close().
     */
    fun livePort(host: String) = ServerSocket(0, 50, InetAddress.getByName(host)).also { sockets += it }.localPort

    fun server(remarks: String, sub: String): String {
        // guids.size is 0 for the first server, which gives 127.0.1.1. Each later server takes the
        // next number.
        val host = "127.0.1.${guids.size + 1}"
        val p = ProfileItem(remarks = remarks, server = host, serverPort = "${livePort(host)}", password = "u1", subscriptionId = sub)
        // Maps remarks to the new guid, and a repeated remark would overwrite the earlier entry.
        return MmkvManager.encodeServerConfig("", p).also { guids[remarks] = it }
    }

    /** Signs in; a wallet above 0 makes the account MAIN, 0 FREE. Sub A is the account's subscription. */
    fun signIn(wallet: Long = 50_000) {
        // The user is stored under token tok, the same token the session below saves.
        backend.users["tok"] = PasarguardBackend.User("09120000001", "tok", "u1", "", wallet)
        PasarguardManager.saveSession("09120000001", "tok", "u1", "${backend.baseUrl}/sub/tok", subA)
    }

    /**
     * Stops the loopback helper and the backend, then closes the server sockets.
     */
    override fun close() {
        lo.close()
        backend.stop()
        sockets.forEach { it.close() }
    }
}

/** The main screen's jobs, tried through MainActivity as a user would. */
@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    private val f = MainFixture()

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @After
    fun tearDown() = f.close()

    /**
     * Reads the view model's current state on every use rather than a snapshot.
     */
    private val state get() = rule.activity.viewModel.uiState.value
    private fun click(text: String) = rule.onNodeWithText(text).performClick().also { rule.waitForIdle() }
    private fun tap(description: String) = rule.onNodeWithContentDescription(description).performClick().also { rule.waitForIdle() }
    private fun shown(text: String, substring: Boolean = false) = rule.onNodeWithText(text, substring).assertExists()
    /**
     * Consumes the next recorded activity start and returns its class name, or null if none is
     * queued.
     */
    private fun started() = shadowOf(rule.activity).nextStartedActivity?.component?.className
    private fun drawer(label: String) {
        tap("باز کردن منو")
        rule.onNodeWithText(label).performScrollTo().performClick()
        rule.waitForIdle()
    }

    /** Runs the core service's intents and the main looper until [done] (at most 20 s). */
    private fun until(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            // The failure message carries the status text and the smart-selection result and
            // error, showing where the wait stalled.
            check(System.currentTimeMillis() < end) { "timed out: ${state.statusText} ${state.smartResult} ${state.smartError}" }
            // Each pass drives the core service, lets Compose settle, then pauses 10 ms before
            // checking again.
            f.lo.drive()
            rule.waitForIdle()
            Thread.sleep(10)
        }
    }

    @Test
    fun drawerOpensTheFourDestinationsSignedOutAndIn() {
        // Runs the same four drawer checks signed out and then signed in. Only the account entry's
        // target changes.
        for (signedIn in listOf(false, true)) {
            if (signedIn) {
                f.signIn()
                // Back from another screen: the drawer re-reads the session.
                rule.activityRule.scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
                shown("u1")
            }
            listOf("حساب کاربری" to if (signedIn) AccountActivity::class else AuthActivity::class, "عیب‌یابی شبکه" to NetworkDiagnosticsActivity::class,
                "پشتیبانی" to SupportChatActivity::class, "درباره" to AboutActivity::class).forEach { (label, activity) ->
                drawer(label)
                // The label is the assertion message, so a failure names the entry.
                assertEquals(label, activity.java.name, started())
            }
        }
        drawer("سرورها")
        shown("Berlin 1")
        // Back from the server list returns to the home screen with the location button.
        rule.activity.onBackPressedDispatcher.onBackPressed()
        rule.waitForIdle()
        shown("انتخاب لوکیشن")
    }

    @Test
    fun serverListSwitchesTabsSelectsReordersRemovesAndSearches() {
        f.signIn()
        // A loopback entry in the account's group is hidden between Berlin 1 and 2; dragging
        // Berlin 2 above Berlin 1 moves those two.
        val local = MmkvManager.encodeServerConfig("", ProfileItem(remarks = "Local", server = "127.0.0.1", serverPort = "1", subscriptionId = f.subA))
        // Moves Local to index 1, between Berlin 1 and Berlin 2 in the stored list.
        MmkvManager.encodeServerList(MmkvManager.decodeAllServerList().apply { remove(local); add(1, local) })
        // Re-initialises the view model, so it reads the reordered list.
        rule.runOnUiThread { rule.activity.viewModel.onAction(MainAction.Initialize) }
        drawer("سرورها")
        click("Sub A")
        rule.onNodeWithText("Local").assertDoesNotExist()
        val top = { r: String -> rule.onNodeWithText(r).fetchSemanticsNode().boundsInRoot.top }
        // One row's height, the distance between two adjacent rows.
        val step = top("Berlin 2") - top("Berlin 1")
        // Holding still past the long-press timeout starts the drag.
        rule.onNodeWithText("Berlin 2").performTouchInput { down(center); moveBy(Offset.Zero, viewConfiguration.longPressTimeoutMillis + 100) }
        // Twelve moves of step/8 lift Berlin 2 by 1.5 rows. waitForIdle after each move lets the
        // list react.
        repeat(12) { rule.onNodeWithText("Berlin 2").performTouchInput { moveBy(Offset(0f, -step / 8)) }; rule.waitForIdle() }
        rule.onNodeWithText("Berlin 2").performTouchInput { up() }
        rule.waitForIdle()
        // The stored order becomes Berlin 2, Berlin 1, Local, Amsterdam 1. Local has no guids
        // entry, so the elvis maps it to its own guid.
        assertEquals(listOf("Berlin 2", "Berlin 1", "Local", "Amsterdam 1").map { f.guids[it] ?: local }, MmkvManager.decodeServerList(f.subA))
        click("Sub B")
        rule.onNodeWithText("Berlin 1").assertDoesNotExist()
        click("Istanbul 2")
        // Tapping a row selects that server.
        assertEquals(f.guids["Istanbul 2"], MmkvManager.getSelectServer())

        // In Sub B the move goes straight to the view model's moveServer.
        rule.activity.viewModel.moveServer(f.subB, 0, 2)
        rule.waitForIdle()
        // Moving index 0 to index 2 puts Istanbul 1 last, so 1, 2, 3 becomes 2, 3, 1.
        assertEquals(listOf(2, 3, 1).map { f.guids["Istanbul $it"] }, MmkvManager.decodeServerList(f.subB))
        // The rows on screen follow the stored move.
        assertTrue(top("Istanbul 3") < top("Istanbul 1"))

        // Share, edit, remove: the third button of the row, then the confirm dialog.
        rule.onAllNodes(hasClickAction() and hasParent(hasText("Istanbul 3")))[2].performClick()
        click("حذف")
        // Removal deletes the stored config as well as the row.
        assertNull(MmkvManager.decodeServerConfig(f.guids.getValue("Istanbul 3")))
        rule.onNodeWithText("Istanbul 3").assertDoesNotExist()

        tap("جستجو")
        // The lower-case query still matches Istanbul 1, so the search ignores case.
        rule.onNode(hasSetTextAction()).performTextInput("istanbul 1")
        rule.waitForIdle()
        shown("Istanbul 1")
        rule.onNodeWithText("Istanbul 2").assertDoesNotExist()
        // A second tap closes the search, and the full list returns.
        tap("جستجو")
        shown("Istanbul 2")
    }

    @Test
    fun smartPanelPicksEachKindOfTarget() {
        // Opens the picker, clicks each entry in order, then checks the label on the home screen
        // and the target stored by SmartConnectionManager.
        fun pick(vararg clicks: String, label: String, target: String) {
            click("انتخاب لوکیشن")
            clicks.forEach { rule.onNode(hasText(it) and hasClickAction()).performClick(); rule.waitForIdle() }
            shown(label)
            assertEquals(target, SmartConnectionManager.getSelectedTarget())
        }
        pick("🎁 سرویس رایگان", label = "🎁 سرویس رایگان", target = "free_tier")
        // The free-tier choice offers a link that opens FreeTierActivity.
        click("صفحه اینترنت رایگان")
        assertEquals(com.valnebex.app.ui.freetier.FreeTierActivity::class.java.name, started())
        pick("آلمان", label = "🇩🇪 آلمان", target = "de")
        click("انتخاب لوکیشن")
        // Expands Germany's details, so its servers are listed. The indented Berlin 2 entry then
        // pins that server as guid: plus its guid.
        rule.onNode(hasText("جزئیات") and hasParent(hasText("آلمان"))).performClick()
        pick("    Berlin 2", label = "📌 Berlin 2", target = "guid:" + f.guids["Berlin 2"])

        // Signed in, only the account's subscription counts: no Istanbul (Sub B) in the picker.
        f.signIn()
        click("انتخاب لوکیشن")
        shown("هلند")
        rule.onNodeWithText("ترکیه").assertDoesNotExist()
        // The automatic choice stores the target auto.
        pick("🌐 خودکار (بهترین سرور)", label = "🌐 خودکار (بهترین سرور)", target = "auto")
    }

    @Test
    fun bottomBarConnectsAndDisconnectsMainAndFree() {
        // Keeps the class name seen by the wait, because started() consumes the start.
        var opened: String? = null
        // Signed out, connecting opens the sign-in screen.
        tap("اتصال")
        until { started()?.also { opened = it } != null }
        assertEquals(AuthActivity::class.java.name, opened)

        f.signIn(wallet = 50_000)
        tap("اتصال")
        // With wallet 50 000 the account is MAIN, and the connect is driven until the service
        // runs.
        until { state.isRunning }
        // The connect's result and the bar's state.
        rule.onAllNodesWithText("متصل به ", substring = true).assertCountEquals(2)
        // The chosen server belongs to the account's subscription, Sub A.
        assertEquals(f.subA, MmkvManager.decodeServerConfig(MmkvManager.getSelectServer()!!)!!.subscriptionId)
        tap("قطع اتصال")
        until { !state.isRunning }
        assertFalse(MmkvManager.isServiceRunning())

        f.backend.users.getValue("tok").wallet = 0
        f.backend.freeNodes += "vless://f1@127.0.1.9:${f.livePort("127.0.1.9")}?security=tls&type=tcp#Free-1"
        tap("اتصال")
        until { state.isRunning }
        shown("متصل به سرویس رایگان Free-1", substring = true)
        // A free connection selects the free-tier guid.
        assertEquals(FreeTierManager.GUID_FREE_TIER, MmkvManager.getSelectServer())
        tap("قطع اتصال")
        // After the disconnect, the selection also leaves the free-tier guid.
        until { !state.isRunning && MmkvManager.getSelectServer() != FreeTierManager.GUID_FREE_TIER }
        assertFalse(MmkvManager.isServiceRunning())

        // Today's free quota used up: the free tier screen opens.
        f.backend.useFree("tok", Long.MAX_VALUE / 4)
        tap("اتصال")
        until { started()?.also { opened = it } != null }
        assertEquals(com.valnebex.app.ui.freetier.FreeTierActivity::class.java.name, opened)
    }

    @Test
    fun tappingTheBarTestsTheSelectedServer() {
        // Selects Amsterdam 1 without connecting, so the bar shows the not-connected state.
        MmkvManager.setSelectServer(f.guids.getValue("Amsterdam 1"))
        tap("متصل نیستید")
        until { !state.isTesting }
        // The delay result appears in the content description that starts with the server's
        // remarks.
        rule.onNodeWithContentDescription("Amsterdam 1: تأخیر", substring = true).assertExists()
    }
}
