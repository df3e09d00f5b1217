package com.valnebex.app.ui.main

import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer

/**
 * The geo files' host, files.example (127.0.0.1 in test JVMs, src/test/resources/hosts): its certificate is
 * trusted by this JVM from the first use of this object on, so a test class touches it before anything makes
 * an HTTP client.
 */
internal object GeoFiles {
    /**
     * The name matches the host in the URLs, so hostname checks pass.
     */
    private val cert: HeldCertificate = HeldCertificate.Builder().addSubjectAlternativeName("files.example").build()

    /**
     * Runs once per JVM, on the first use of this object.
     */
    init {
        val trust = File.createTempFile("trust", ".p12").apply { deleteOnExit() }
        KeyStore.getInstance("PKCS12").apply { load(null, null); setCertificateEntry("t", cert.certificate) }
            .store(trust.outputStream(), "test".toCharArray())
        System.setProperty("javax.net.ssl.trustStore", trust.path)
        System.setProperty("javax.net.ssl.trustStorePassword", "test")
    }

    /** A TLS server on 127.0.0.1:443 that answers every request with a 200 000-byte file while [up], else 404. */
    fun serve(up: () -> Boolean): MockWebServer = MockWebServer().apply {
        useHttps(HandshakeCertificates.Builder().heldCertificate(cert).build().sslSocketFactory(), false)
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                if (up()) MockResponse().setBody(Buffer().write(ByteArray(200_000))) else MockResponse().setResponseCode(404)
        }
        start(InetAddress.getByName("127.0.0.1"), 443)
    }
}
