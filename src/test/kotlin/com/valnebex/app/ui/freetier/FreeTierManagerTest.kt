package com.valnebex.app.ui.freetier

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import backend.PasarguardBackend
import com.valnebex.app.AngApplication
import com.valnebex.app.core.LauncherManager
import com.valnebex.app.core.Loopback
import com.valnebex.app.handler.MmkvManager
import com.valnebex.app.pasarguard.PasarguardManager
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** FreeTierManager's connection and status jobs against the backend stand-in and loopback servers. */
@RunWith(RobolectricTestRunner::class)
@Config(application = AngApplication::class)
class FreeTierManagerTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val lo = Loopback()
    private val backend = PasarguardBackend().start()
    /**
     * A getter, so each read sees the latest emitted state rather than a snapshot.
     */
    private val state get() = FreeTierManager.uiState.value

    @Before
    fun setUp() {
        PasarguardManager.baseUrl = backend.baseUrl
        // Wallet balance 0; these tests use only the free tier.
        backend.users["tok"] = PasarguardBackend.User("09120000001", "tok", "u1", "", 0)
        PasarguardManager.saveSession("09120000001", "tok", "u1", "${backend.baseUrl}/sub/tok", "")
        // The manager is an object kept across tests: start each from DISCONNECTED.
        FreeTierManager.disconnectFreeTier(ctx)
        lo.until { state.connectionState == FreeConnectionState.DISCONNECTED }
        lo.drive()
    }

    @After
    fun tearDown() {
        lo.close()
        backend.stop()
    }

    @Test
    fun connectFollowsTheServiceAndDisconnectRestoresTheRegularServer() {
        // The regular server selected before connecting; disconnect must make it the selected
        // server again.
        val regular = lo.server("DE-1", lo.livePort())
        MmkvManager.setSelectServer(regular)
        // The free node points at a live loopback port, so connecting and its ping can succeed.
        backend.freeNodes += "vless://f1@127.0.0.1:${lo.livePort()}?security=reality&pbk=K&type=tcp#Free-1"

        FreeTierManager.connectFreeTier(ctx)
        lo.until { state.connectionState == FreeConnectionState.CONNECTED }
        lo.drive()
        // While connected, the manager's fixed guid replaces the user's selection.
        assertEquals(FreeTierManager.GUID_FREE_TIER, MmkvManager.getSelectServer())
        assertTrue(MmkvManager.isServiceRunning())
        assertEquals("Free-1", state.activeNode?.name)
        // A measured ping must be set and positive.
        assertTrue(state.activeNodePingMs!! > 0)

        // Stopped and started elsewhere (notification, Tasker): the state follows the service's broadcasts.
        LauncherManager.stopService(ctx)
        lo.drive()
        assertEquals(FreeConnectionState.DISCONNECTED, state.connectionState)
        LauncherManager.startServiceFromToggle(ctx)
        lo.drive()
        assertEquals(FreeConnectionState.CONNECTED, state.connectionState)
        assertEquals("Free-1", state.activeNode?.name)

        FreeTierManager.disconnectFreeTier(ctx)
        // Waits until the regular server is selected again, which disconnect restores.
        lo.until { MmkvManager.getSelectServer() == regular }
        lo.drive()
        assertEquals(FreeConnectionState.DISCONNECTED, state.connectionState)
        assertFalse(MmkvManager.isServiceRunning())
    }

    @Test
    fun statusCountsDownToResetAndShowsExhaustion() {
        // A daily limit of 123,456 bytes marks this status as fresh, distinct from any earlier
        // one.
        backend.dailyFreeBytes = 123_456
        FreeTierManager.refreshStatus()
        lo.until { state.status?.dailyLimitBytes == 123_456L }
        val left = state.remainingSecondsUntilReset
        lo.idle()
        // Three one-second looper advances must take exactly 3 off the remaining seconds.
        repeat(3) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) }
        assertEquals(left - 3, state.remainingSecondsUntilReset)

        // Using all 123,456 bytes exhausts the day's quota.
        backend.useFree("tok", 123_456)
        FreeTierManager.refreshStatus()
        lo.until { state.connectionState == FreeConnectionState.EXHAUSTED }
        var exhausted = false
        // With the quota used up, connectFreeTier calls its callback instead of connecting.
        FreeTierManager.connectFreeTier(ctx) { exhausted = true }
        lo.until { exhausted }
    }
}
