package com.valnebex.app.core

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import com.sun.net.httpserver.HttpServer
import com.valnebex.app.dto.entities.ProfileItem
import com.valnebex.app.handler.MmkvManager
import com.valnebex.app.service.CoreProxyService
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** Loopback stand-ins for the core tests: server ports, a web server, and a driver for the core service. */
class Loopback : AutoCloseable {
    private val lo = InetAddress.getLoopbackAddress()
    private val app = RuntimeEnvironment.getApplication()
    private val listeners = mutableListOf<ServerSocket>()
    private var service: ServiceController<CoreProxyService>? = null
    private var startId = 0

    /** Requests the web server got; it answers 204 on /generate_204 and "hello" elsewhere. */
    val hits = AtomicInteger()
    /**
     * Port 0 takes any free loopback port; url() reads the real one back.
     */
    val web: HttpServer = HttpServer.create(InetSocketAddress(lo, 0), 0).apply {
        createContext("/") { ex ->
            hits.incrementAndGet()
            val body = if (ex.requestURI.path == "/generate_204") ByteArray(0) else "hello".toByteArray()
            // A length of -1 sends no body at all, which a 204 needs. A length of 0 would mean a
            // chunked body.
            ex.sendResponseHeaders(if (body.isEmpty()) 204 else 200, if (body.isEmpty()) -1 else body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        start()
    }
    fun url(path: String) = "http://127.0.0.1:${web.address.port}$path"

    /** Keys the service broadcast to the app's activity action. */
    val keys = CopyOnWriteArrayList<Int>()

    init {
        app.registerReceiver(object : BroadcastReceiver() {
            // A broadcast without a "key" extra is recorded as 0.
            override fun onReceive(c: Context?, i: Intent?) { keys += i!!.getIntExtra("key", 0) }
        }, IntentFilter(CoreProxyService.ACTION_TO_ACTIVITY), Context.RECEIVER_NOT_EXPORTED)
        MmkvManager.encodeSettings("pref_delay_test_url", url("/generate_204"))
        // A free port is picked and released at once, so the service can bind it later. Another
        // process could take it in between.
        MmkvManager.encodeSettings("pref_http_port", deadPort())
        MmkvManager.encodeSettings("pref_socks_port", deadPort())
    }

    /** A port that accepts connections, standing for a VLESS server. */
    fun livePort() = ServerSocket(0, 50, lo).also { listeners += it }.localPort
    fun deadPort() = ServerSocket(0, 1, lo).use { it.localPort }

    fun server(remarks: String, port: Int) =
        MmkvManager.encodeServerConfig("", ProfileItem(remarks = remarks, server = "127.0.0.1", serverPort = "$port", password = "u1", security = "tls"))

    /** Runs the service intents the app sent (Robolectric only records them), then delivers broadcasts. */
    fun drive() {
        val shadow = shadowOf(app)
        // Each recorded start is taken once. All of them go to one controller, with a rising
        // startId, as the system would send repeated starts to a live service.
        generateSequence { shadow.nextStartedService }.forEach { intent ->
            val s = service ?: Robolectric.buildService(CoreProxyService::class.java, intent).create().also { service = it }
            s.withIntent(intent).startCommand(0, ++startId)
        }
        // A recorded stop destroys the service, so the next start builds a new one.
        if (shadow.nextStoppedService != null) stopService()
        idle()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun stopService() {
        service?.destroy()
        service = null
    }

    /** Idles the main looper until [done] holds (at most 15 s). */
    fun until(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!done()) {
            // check throws an IllegalStateException once the 15 s have passed.
            check(System.currentTimeMillis() < end) { "timed out" }
            idle()
            Thread.sleep(10)
        }
    }

    override fun close() {
        // The service is stopped before the web server and the server ports close.
        stopService()
        web.stop(0)
        listeners.forEach { it.close() }
    }
}
