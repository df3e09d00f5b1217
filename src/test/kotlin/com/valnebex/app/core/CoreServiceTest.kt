/*
 * Runs the core proxy service end to end under Robolectric, using Loopback for server ports, a
 * local web server and a driver for the service. Each test stores a server and starts or stops the
 * service through LauncherManager or a Tasker broadcast. It then calls lo.drive() so the recorded
 * intents reach a real service and its broadcast keys land in lo.keys. Checks read those keys,
 * MmkvManager's running flag and traffic sent through the service's HTTP inbound.
 */
package com.valnebex.app.core

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.test.core.app.ApplicationProvider
import com.valnebex.app.AngApplication
import com.valnebex.app.handler.MmkvManager
import com.valnebex.app.handler.SettingsManager
import com.valnebex.app.handler.SmartServerSelector
import com.valnebex.app.helper.MessageHelper
import com.valnebex.app.service.CoreProxyService
import com.valnebex.app.ui.diagnostics.NetworkDiagnosticsViewModel
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ServerSocket
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The core service run for a stored server, and the Tasker switch, on loopback servers. */
@RunWith(RobolectricTestRunner::class)
@Config(application = AngApplication::class)
class CoreServiceTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val lo = Loopback()

    @After
    fun tearDown() = lo.close()

    /**
     * Clears the recorded keys, asks the service for its state and idles the main looper so the
     * reply broadcast is delivered; the reply is the last key. last() throws if no key arrived.
     */
    private fun query(): Int {
        lo.keys.clear()
        MessageHelper.sendMsg2Service(ctx, CoreProxyService.MSG_QUERY, "")
        lo.idle()
        return lo.keys.last()
    }

    /** Whether the diagnostics screen finds the service's HTTP inbound (its VPN leg's proxy) within 1 s. */
    private fun vpnLegSeesInbound(): Boolean {
        val state = NetworkDiagnosticsViewModel(ctx as AngApplication).uiState
        // Polls up to 100 times with 10 ms sleeps, so a state filled in after the view model is
        // built is still seen.
        repeat(100) { if (state.value.isVpnConnected) return true; Thread.sleep(10) }
        return false
    }

    @Test
    fun serviceServesTheSelectedServerAsLocalProxyUntilStopped() {
        val guid = lo.server("DE-1", lo.livePort())
        LauncherManager.startService(ctx, guid)
        // Robolectric only records the start intent; drive() hands it to a service instance and
        // delivers the broadcasts it sends.
        lo.drive()
        assertEquals(31, lo.keys.first())
        assertTrue(MmkvManager.isServiceRunning())
        assertEquals(11, query())

        // Loopback set the HTTP port setting to a freed port, so this client goes through the
        // service's inbound, and the "hello" body shows the request reached the local web server
        // that way.
        val viaHttp = OkHttpClient.Builder().proxy(Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", SettingsManager.getHttpPort()))).build()
        assertEquals("hello", viaHttp.newCall(Request.Builder().url(lo.url("/a")).build()).execute().body!!.string())
        assertTrue(SmartServerSelector.measureDownloadSpeedKbps(ctx, guid, lo.url("/b")) > 0)
        assertTrue(vpnLegSeesInbound())

        LauncherManager.stopService(ctx)
        lo.drive()
        assertEquals(41, lo.keys.last())
        assertFalse(MmkvManager.isServiceRunning())
        assertFalse(vpnLegSeesInbound())
    }

    @Test
    fun startFailsWhenTheInboundPortIsTaken() {
        // Holding the HTTP port on loopback for the whole start leaves the inbound unable to bind
        // it; use closes the socket afterwards.
        ServerSocket(SettingsManager.getHttpPort(), 1, InetAddress.getLoopbackAddress()).use {
            LauncherManager.startService(ctx, lo.server("DE-1", lo.livePort()))
            lo.drive()
        }
        assertEquals(32, lo.keys.first())
        assertEquals(12, query())
        assertFalse(MmkvManager.isServiceRunning())
    }

    @Test
    fun taskerSwitchStartsGivenOrSelectedServerAndStops() {
        val a = lo.server("A", lo.livePort())
        val b = lo.server("B", lo.livePort())
        MmkvManager.setSelectServer(a)
        fun fire(on: Boolean, guid: String) {
            val bundle = Bundle().apply { putBoolean("tasker_extra_bundle_switch", on); putString("tasker_extra_bundle_guid", guid) }
            ctx.sendBroadcast(Intent("com.twofortyfouram.locale.intent.action.FIRE_SETTING").setPackage(ctx.packageName)
                .putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", bundle))
            lo.idle()
            lo.drive()
        }
        fire(true, b)
        assertEquals(b, MmkvManager.getSelectServer())
        assertTrue(MmkvManager.isServiceRunning())
        fire(false, b)
        assertFalse(MmkvManager.isServiceRunning())
        MmkvManager.setSelectServer(a)
        fire(true, "Default")
        assertEquals(a, MmkvManager.getSelectServer())
        // Key 11 is left out of the comparison, so only the three keys matching the on, off, on
        // broadcasts are compared, in firing order.
        assertEquals(listOf(31, 41, 31), lo.keys.filter { it != 11 })
    }
}
