/*
 * Drives SmartConnectionManager.connectSmart through account check, server probing and service
 * start, with a local PasarguardBackend for account data and Loopback ports for servers. Each test
 * signs in by seeding a backend user and saving the matching session, and stores servers whose
 * ports either accept or refuse connections. It then connects and inspects the result type, the
 * stages reported through the callback, the selected server and Loopback's web hits and keys.
 * setUp clears the selector's cached winner so one test's choice does not carry into the next.
 */
package com.valnebex.app.handler

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import backend.PasarguardBackend
import com.valnebex.app.AngApplication
import com.valnebex.app.core.Loopback
import com.valnebex.app.handler.SmartConnectionManager.SmartConnectResult
import com.valnebex.app.handler.SmartConnectionManager.SmartConnectStage.CHECKING_ACCOUNT
import com.valnebex.app.handler.SmartConnectionManager.SmartConnectStage.CONNECTING
import com.valnebex.app.handler.SmartConnectionManager.SmartConnectStage.PROBING_SERVERS
import com.valnebex.app.pasarguard.PasarguardManager
import com.valnebex.app.ui.freetier.FreeTierManager
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** SmartConnectionManager.connectSmart against the backend stand-in and loopback servers. */
@RunWith(RobolectricTestRunner::class)
@Config(application = AngApplication::class)
class SmartConnectTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val lo = Loopback()
    private val backend = PasarguardBackend().start()
    private val stages = mutableListOf<SmartConnectionManager.SmartConnectStage>()

    @Before
    fun setUp() {
        PasarguardManager.baseUrl = backend.baseUrl
        SmartServerSelector.invalidateCache()
    }

    @After
    fun tearDown() {
        lo.close()
        backend.stop()
    }

    private fun signIn(wallet: Long) {
        backend.users["tok"] = PasarguardBackend.User("09120000001", "tok", "u1", "", wallet)
        // The saved token and user match the seeded backend user, and the subscription URL points
        // at that backend.
        PasarguardManager.saveSession("09120000001", "tok", "u1", "${backend.baseUrl}/sub/tok", "")
    }

    private fun connect(target: String? = null) = runBlocking {
        stages.clear()
        SmartConnectionManager.connectSmart(ctx, target) { stages += it }.also { lo.drive() }
    }

    private fun guidOf(result: SmartConnectResult) = (result as SmartConnectResult.ConnectedMain).serverGuid

    @Test
    fun mainAccountStartsTheBestAnsweringStoredServerThenReusesIt() {
        assertEquals(SmartConnectResult.NeedLogin, connect())
        signIn(wallet = 50_000)
        // DE-1 gets a freed port that refuses connections, so only NL-1 passes the TCP probe.
        lo.server("DE-1", lo.deadPort())
        val live = lo.server("NL-1", lo.livePort())

        val result = connect() as SmartConnectResult.ConnectedMain
        assertEquals(live to "nl", result.serverGuid to result.location.key)
        assertTrue(result.pingMs > 0)
        // hits counts requests to the web server, whose /generate_204 is the stored delay test
        // URL; one hit means only NL-1 reached the delay test.
        assertEquals("only the TCP-alive server is delay-tested", 1, lo.hits.get())
        assertEquals(listOf(CHECKING_ACCOUNT, PROBING_SERVERS, PROBING_SERVERS, CONNECTING), stages)
        assertEquals(live, MmkvManager.getSelectServer())
        assertTrue(31 in lo.keys && MmkvManager.isServiceRunning())

        // The cached winner is started again without probes.
        assertEquals(live, guidOf(connect()))
        assertEquals(listOf(CHECKING_ACCOUNT, CONNECTING), stages)
        assertEquals(1, lo.hits.get())
    }

    @Test
    fun selectionDropsAGoneWinnerAndHonoursLocationsAndPins() {
        signIn(wallet = 50_000)
        val dead = lo.server("DE-1", lo.deadPort())
        val nl = lo.server("NL-1", lo.livePort())
        // This first connect caches NL-1 as winner; removing it forces a new selection, which
        // lands on Paris 1, the only live server left.
        connect()
        MmkvManager.removeServer(nl)
        val fr = lo.server("Paris 1", lo.livePort())
        assertEquals(fr, guidOf(connect()))

        val de = lo.server("Berlin 2", lo.livePort())
        // Target "de" narrows the candidates to the German-named servers, and of those only Berlin
        // 2 answers TCP.
        assertEquals(de, guidOf(connect("de")))
        // A guid: target starts that server directly, even on a refusing port, reporting pingMs -1
        // and no probing stage.
        val pinned = connect("guid:$dead") as SmartConnectResult.ConnectedMain
        assertEquals(dead to -1L, pinned.serverGuid to pinned.pingMs)
        assertTrue(PROBING_SERVERS !in stages)

        // No server answering TCP: nothing is started.
        MmkvManager.removeServer(fr)
        MmkvManager.removeServer(de)
        assertTrue(connect() is SmartConnectResult.Error)
    }

    @Test
    fun freeAccountStartsTheBestFreeNodeUntilExhausted() {
        signIn(wallet = 0)
        val live = lo.livePort()
        backend.freeNodes += listOf(
            "vless://f1@127.0.0.1:${lo.deadPort()}?security=tls&type=tcp#Free-1",
            "vless://f2@127.0.0.1:$live?security=tls&type=tcp#Free-2",
        )
        val result = connect() as SmartConnectResult.ConnectedFree
        assertEquals("Free-2", result.nodeName)
        assertEquals(listOf(CHECKING_ACCOUNT, PROBING_SERVERS), stages)
        assertEquals(FreeTierManager.GUID_FREE_TIER, MmkvManager.getSelectServer())
        // The chosen node is stored under FreeTierManager.GUID_FREE_TIER with Free-2's port, and
        // that entry is the one selected and started.
        assertEquals("$live", MmkvManager.decodeServerConfig(FreeTierManager.GUID_FREE_TIER)!!.serverPort)
        assertEquals(31, lo.keys.first())

        // Using the whole daily free allowance on the backend makes the next connect return
        // FreeExhausted.
        backend.useFree("tok", backend.dailyFreeBytes)
        assertEquals(SmartConnectResult.FreeExhausted, connect())
    }
}
