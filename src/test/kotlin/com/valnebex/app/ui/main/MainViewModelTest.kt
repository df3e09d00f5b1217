/*
 * Robolectric tests that drive MainViewModel through onAction and then check its uiState, its
 * per-group row state or the server order saved in MMKV. Each test instance builds a MainFixture,
 * then a view model that has already received Initialize, and closes the fixture after the test.
 * Service state reaches the view model only as CoreProxyService.ACTION_TO_ACTIVITY broadcasts
 * carrying a "key" extra. The main looper is idled so that queued work has run before anything is
 * asserted. Service starts and stops are checked through the intents recorded by the Robolectric
 * shadow application.
 */
package com.valnebex.app.ui.main

import android.app.Application
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.valnebex.app.handler.MmkvManager
import com.valnebex.app.pasarguard.PasarguardManager
import com.valnebex.app.service.CoreProxyService
import java.net.InetAddress
import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** MainViewModel's rules: search filter, reorder, select while running, toggle. */
@RunWith(RobolectricTestRunner::class)
class MainViewModelTest {
    /**
     * Declared before the view model because Kotlin runs property initializers in order, so the
     * fixture's setup has already run when Initialize is sent below.
     */
    private val f = MainFixture()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val vm = MainViewModel(app).apply { onAction(MainAction.Initialize) }
    /**
     * A getter rather than a stored value, so each read returns the current uiState value and not
     * a snapshot taken at construction.
     */
    private val state get() = vm.uiState.value

    @After
    fun tearDown() = f.close()

    /**
     * Runs every task queued on the paused main looper, including broadcast delivery; without it
     * the assertions would run before the view model had reacted.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * The non-null assertion throws if a guid has no stored config, so a saved order that points
     * to a missing server fails the test.
     */
    private fun names(guids: List<String>) = guids.map { MmkvManager.decodeServerConfig(it)!!.remarks }

    /** The service's report [key]. */
    private fun report(key: Int) {
        // setPackage makes the broadcast explicit to this app. The "key" extra carries the
        // service's message code, such as MSG_START_OK or MSG_STOPPED.
        app.sendBroadcast(Intent(CoreProxyService.ACTION_TO_ACTIVITY).setPackage(app.packageName).putExtra("key", key))
        idle()
    }

    @Test
    fun searchMatchesRemarksOrAddressIgnoringCase() {
        // Matching ignores case: "BERLIN" matches the remarks "Berlin 1" and "Berlin 2".
        vm.onAction(MainAction.Search("BERLIN"))
        idle()
        assertEquals(listOf("Berlin 1", "Berlin 2"), state.serversFiltered.map { it.second.remarks })
        // The group state for subA is checked as well, so the filter must apply to the per-group
        // rows and not only to the flat list.
        assertEquals(listOf("Berlin 1", "Berlin 2"), vm.serverGroupState(f.subA).value.rows.map { it.remarks })
        // A search by address: only the server stored as "Istanbul 2" matches this one, and it
        // appears under the group keyed by the empty string.
        vm.onAction(MainAction.Search("127.0.1.5"))
        idle()
        assertEquals(listOf("Istanbul 2"), vm.serverGroupState("").value.rows.map { it.remarks })
    }

    @Test
    fun moveKeepsTheGroupInItsOwnPlacesAndSavesTheOrder() {
        // Adds a third server to subA. RefreshGroups makes the view model pick it up before the
        // move.
        f.server("Berlin 3", f.subA)
        vm.onAction(MainAction.RefreshGroups)
        // In the expected order, Berlin 3 ends up ahead of Berlin 1 and Berlin 2, and every server
        // of another group keeps its slot.
        vm.moveServer(f.subA, 3, 0)
        val order = listOf("Berlin 3", "Berlin 1", "Berlin 2", "Istanbul 1", "Istanbul 2", "Istanbul 3", "Amsterdam 1")
        // The order is read back from MMKV, so the move must be saved and not only held in the
        // view model.
        assertEquals(order, names(MmkvManager.decodeAllServerList()))
        // The same expected order is asserted after this call, so this move in subB must leave
        // every saved position unchanged.
        vm.moveServer(f.subB, 0, 3)
        assertEquals(order, names(MmkvManager.decodeAllServerList()))
    }

    @Test
    fun selectingRestartsTheServiceOnlyWhileRunning() {
        // Nothing has reported running yet, so selecting must not start the service.
        vm.onAction(MainAction.SelectServer(f.guids.getValue("Berlin 1")))
        assertNull(shadowOf(app).nextStartedService)
        // Once MSG_START_OK is reported, selecting both saves the guid and starts CoreProxyService
        // again.
        report(CoreProxyService.MSG_START_OK)
        vm.onAction(MainAction.SelectServer(f.guids.getValue("Berlin 2")))
        assertEquals(f.guids["Berlin 2"], MmkvManager.getSelectServer())
        // nextStartedService takes the oldest recorded start intent off Robolectric's list, so
        // this checks the start caused by the second selection.
        assertEquals(CoreProxyService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test
    fun toggleStopsWhenRunningConnectsOtherwiseAndCancelsAPendingConnect() {
        // After MSG_RUNNING, toggling must stop the service rather than connect.
        report(CoreProxyService.MSG_RUNNING)
        vm.onAction(MainAction.ToggleService)
        assertEquals(CoreProxyService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        // Only the MSG_STOPPED report clears isRunning; the stop request alone is not asserted to
        // do so.
        report(CoreProxyService.MSG_STOPPED)
        assertFalse(state.isRunning)

        // Signed in against a server that never answers, the connect waits; a second tap cancels it.
        f.signIn()
        // Port 0 picks a free port. The socket is bound but never accepts, so connections wait in
        // its backlog of 50 and never get a response.
        val silent = ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))
        // Pointing PasarguardManager at that socket makes the signed-in connect hang, which keeps
        // isConnecting true for the second toggle.
        PasarguardManager.baseUrl = "http://127.0.0.1:${silent.localPort}"
        vm.onAction(MainAction.ToggleService)
        assertTrue(state.isConnecting)
        // A toggle while connecting cancels the connect instead of starting another.
        vm.onAction(MainAction.ToggleService)
        assertFalse(state.isConnecting)
        silent.close()

        // Signed out: the next connect asks for sign-in once the cancelled one has ended, which reports nothing.
        PasarguardManager.clearSession()
        f.lo.until {
            // Checked on every pass: the cancelled connect must never surface a smartResult or a
            // smartError.
            assertNull(state.smartResult ?: state.smartError)
            // A new toggle is sent only once isConnecting is false, so it cannot cancel a connect
            // still in flight.
            if (!state.isConnecting) vm.onAction(MainAction.ToggleService)
            // The returned needLogin is the condition the loop waits for, reached because the
            // session was cleared.
            state.needLogin
        }
    }
}
