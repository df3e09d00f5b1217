/*
 * Runs the network diagnostics screen against a local HTTPS MockWebServer on port 443 and checks
 * the texts each leg reports. up() builds one certificate for the hosts the screen contacts, makes
 * the JVM trust it through a temporary PKCS12 store, and points fresh HTTP and SOCKS ports into
 * settings. The dispatcher reads the healthy flag on every request, so a test can fail the direct
 * leg just by clearing it before pressing start. runTest presses start, waits for all expected
 * texts, then checks that the button is enabled again.
 */
package com.valnebex.app.ui.diagnostics

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.valnebex.app.AngApplication
import com.valnebex.app.dto.entities.ProfileItem
import com.valnebex.app.handler.MmkvManager
import com.valnebex.app.service.CoreProxyService
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.security.KeyStore
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The direct leg's fixed https hosts map to 127.0.0.1 through src/test/resources/hosts
 * (surefire -Djdk.net.hosts.file); a TLS server on 127.0.0.1:443 answers them with a certificate
 * the JVM trusts for the test.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = AngApplication::class)
class NetworkDiagnosticsActivityTest {
    @get:Rule val rule = createAndroidComposeRule<NetworkDiagnosticsActivity>()
    /**
     * One server answers every https host named in the certificate, since they all resolve to
     * 127.0.0.1.
     */
    private val web = MockWebServer()
    /**
     * Read by the dispatcher on each request; false turns every answer into 503.
     */
    private var healthy = true

    @Before fun up() {
        // One certificate lists every host name the screen asks for, so hostname checks pass
        // against the one server.
        val cert = HeldCertificate.Builder()
            .addSubjectAlternativeName("files.example").addSubjectAlternativeName("cp.cloudflare.com")
            .addSubjectAlternativeName("speed.cloudflare.com").build()
        // javax.net.ssl.trustStore must name a file, so the certificate is written into a
        // temporary PKCS12 store with password "test".
        val trust = File.createTempFile("trust", ".p12").apply { deleteOnExit() }
        val store = KeyStore.getInstance("PKCS12").apply { load(null, null); setCertificateEntry("t", cert.certificate) }
        trust.outputStream().use { store.store(it, "test".toCharArray()) }
        System.setProperty("javax.net.ssl.trustStore", trust.path)
        System.setProperty("javax.net.ssl.trustStorePassword", "test")
        // false: serve TLS directly rather than as a tunnel proxy.
        web.useHttps(HandshakeCertificates.Builder().heldCertificate(cert).build().sslSocketFactory(), false)
        web.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = when {
                !healthy -> MockResponse().setResponseCode(503)
                // A request whose path ends in 204 gets an empty 204; any other gets a body of 2
                // shl 20 = 2,097,152 bytes (2 MiB).
                request.path!!.endsWith("204") -> MockResponse().setResponseCode(204)
                else -> MockResponse().setBody(Buffer().write(ByteArray(2 shl 20)))
            }
        }
        web.start(InetAddress.getByName("127.0.0.1"), 443)
        // Free ports for the proxy's HTTP and SOCKS inbounds, so a started service never collides
        // with a port already in use.
        MmkvManager.encodeSettings("pref_http_port", ServerSocket(0).use { it.localPort })
        MmkvManager.encodeSettings("pref_socks_port", ServerSocket(0).use { it.localPort })
    }

    @After fun down() {
        web.shutdown()
        System.clearProperty("javax.net.ssl.trustStore")
        System.clearProperty("javax.net.ssl.trustStorePassword")
    }

    private fun runTest(vararg expected: String) {
        rule.onNodeWithText("شروع تست").performClick()
        rule.waitUntil(20_000) { expected.all { rule.onAllNodesWithText(it).fetchSemanticsNodes().isNotEmpty() } }
        // The button being enabled again shows the run has finished, not just that its texts
        // appeared.
        rule.onNodeWithText("شروع تست").assertIsEnabled()
    }

    @Test fun serviceStoppedSkipsTheVpnLeg() {
        runTest("فیلترشکن: متصل نیست", "وضعیت: انجام شد", "وضعیت: انجام نشد: فیلترشکن متصل نیست", "اینترنت گوشی سالم است")
    }

    @Test fun failingDirectLegIsBlamedOnThePhone() {
        // Every request now gets 503, so the direct leg fails and the verdict blames the phone's
        // connection.
        healthy = false
        runTest("وضعیت: ناموفق: عدم پاسخ از اینترنت گوشی", "مشکل از اینترنت گوشی شماست")
    }

    @Test fun serviceRunningTestsThroughItsHttpInbound() {
        MmkvManager.setSelectServer(MmkvManager.encodeServerConfig("", ProfileItem(remarks = "DE-1", server = "127.0.0.1", serverPort = "1")))
        // Started by hand because Robolectric does not run services on its own; destroyed in
        // finally, even if the wait times out.
        val service = Robolectric.buildService(CoreProxyService::class.java).create().startCommand(0, 1)
        try {
            runTest("فیلترشکن: متصل", "هر دو بخش شبکه در وضعیت عالی هستند")
        } finally {
            service.destroy()
        }
    }
}
