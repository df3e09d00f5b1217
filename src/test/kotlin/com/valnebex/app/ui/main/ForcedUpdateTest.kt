/*
 * Drives a forced update end to end on Robolectric. One local HTTPS MockWebServer serves both a
 * version JSON with is_force true and a fake APK. MainActivity shows the update dialog, and its
 * download button records a service start that the test then runs by hand. Everything in init must
 * be done before the compose rule launches the activity, because the trust-store properties and
 * the server have to exist before any HTTP client is built. After the download, the test checks
 * three things: the installer intent, the install extra on a relaunched MainActivity, and that the
 * update check compares against the installed version name.
 */
package com.valnebex.app.ui.main

import android.content.Intent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.valnebex.app.handler.UpdateCheckerManager
import com.valnebex.app.service.UpdateDownloadService
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import java.util.zip.CRC32
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.*
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * An update offered by a TLS server on 127.0.0.1:443, named updates.example by src/test/resources/hosts.
 * The trust store is set before anything here makes an HTTP client (surefire gives each class a new JVM).
 */
@RunWith(RobolectricTestRunner::class)
class ForcedUpdateTest {
    /**
     * This one server answers both the version request and the download, and tearDown shuts it
     * down.
     */
    private val web = MockWebServer()
    private val app = RuntimeEnvironment.getApplication()

    init {
        // The certificate's subject alternative name has to match the host in download_url, or
        // hostname verification fails the TLS handshake.
        val cert = HeldCertificate.Builder().addSubjectAlternativeName("updates.example").build()
        val trust = File.createTempFile("trust", ".p12").apply { deleteOnExit() }
        // load(null, null) creates an empty store. The store then holds a single entry, this
        // certificate, and is written to the temp file under the password set below.
        KeyStore.getInstance("PKCS12").apply { load(null, null); setCertificateEntry("t", cert.certificate) }
            .store(trust.outputStream(), "test".toCharArray())
        // Clients created from here on trust only this test's certificate. tearDown clears both
        // properties.
        System.setProperty("javax.net.ssl.trustStore", trust.path)
        System.setProperty("javax.net.ssl.trustStorePassword", "test")
        // The APK is built once, so every download request gets the same bytes.
        val apk = apk()
        // With false, the server speaks TLS directly rather than behind a proxy tunnel.
        web.useHttps(HandshakeCertificates.Builder().heldCertificate(cert).build().sslSocketFactory(), false)
        web.dispatcher = object : Dispatcher() {
            // Only /apps/version.json gets the offer. Every other path, including /a.apk from
            // download_url, gets the zip bytes.
            override fun dispatch(request: RecordedRequest) = when (request.path) {
                "/apps/version.json" -> MockResponse().setBody(
                    """{"version_name":"9.0.1","title":"نسخه تازه","changelog":"• رفع خطا","download_url":"https://updates.example/a.apk","is_force":true}""")
                else -> MockResponse().setBody(Buffer().write(apk))
            }
        }
        // 443 is the https default, so download_url needs no port.
        web.start(InetAddress.getByName("127.0.0.1"), 443)
        // Resets the service's shared download state, so downloadState starts fresh for this test.
        UpdateDownloadService.resetState()
        // Grants install-unknown-apps in the shadow package manager, so that permission does not
        // stand between the download and the installer.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @After
    fun tearDown() {
        web.shutdown()
        System.clearProperty("javax.net.ssl.trustStore")
        System.clearProperty("javax.net.ssl.trustStorePassword")
    }

    /** A zip the installer check takes for an APK: manifest, dex and over 10 MB. */
    private fun apk(): ByteArray = ByteArrayOutputStream().also { bytes ->
        ZipOutputStream(bytes).use { zip ->
            listOf("AndroidManifest.xml", "classes.dex").forEach { zip.putNextEntry(ZipEntry(it)); zip.closeEntry() }
            // The padding supplies the size, and the two empty entries supply the names.
            val pad = ByteArray(10_100_000)
            // A STORED entry needs its size and CRC before its data is written, or ZipOutputStream
            // throws. STORED also keeps the zeros from compressing to a tiny file.
            zip.putNextEntry(ZipEntry("pad").apply { method = ZipEntry.STORED; size = pad.size.toLong(); crc = CRC32().apply { update(pad) }.value })
            zip.write(pad)
            zip.closeEntry()
        }
    }.toByteArray()

    /**
     * Reads recorded starts until one is a VIEW intent with the APK MIME type, or until
     * nextStartedActivity returns null and ends the sequence. Every start it reads is consumed, so
     * a later call sees only starts not yet read.
     */
    private fun installerOpened() = generateSequence { shadowOf(app).nextStartedActivity }
        .any { it.action == Intent.ACTION_VIEW && it.type == "application/vnd.android.package-archive" }

    @Test
    fun forcedUpdateIsDownloadedByTheServiceAndHandedToTheInstaller() {
        // The offer arrives over the network, so the dialog title is polled for instead of
        // asserted at once.
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("نسخه تازه")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("نسخه 9.0.1").assertExists()
        rule.onNodeWithText("• رفع خطا").assertExists()
        // Because is_force is true, the dialog must not offer the later button.
        rule.onNodeWithText("بعداً").assertDoesNotExist()
        rule.onNodeWithText("دانلود").performClick()
        // In Robolectric the click only records the startService intent. The service is then built
        // and started with that intent.
        val started = shadowOf(app).nextStartedService
        // startCommand gets flags 0 and start id 1.
        Robolectric.buildService(UpdateDownloadService::class.java, started).create().startCommand(0, 1)
        // Polls the service's shared state. The 20 s limit covers the roughly 10 MB transfer.
        rule.waitUntil(20_000) { UpdateDownloadService.downloadState.value.isCompleted }
        rule.waitForIdle()
        assertTrue(installerOpened())
        rule.onNodeWithText("دانلود کامل شد").assertExists()

        // The finished download's notification opens the main screen with the install extra.
        Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java)
            .putExtra(MainActivity.EXTRA_INSTALL_DOWNLOADED_APK, true)).setup()
        assertTrue(installerOpened())

        // The installed version is the one compared: at the offered version there is no update.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).versionName = "9.0.1"
        // Once versionName equals the offered 9.0.1, hasUpdate must be false.
        assertFalse(runBlocking { UpdateCheckerManager.checkForUpdate() }.hasUpdate)
    }
}
