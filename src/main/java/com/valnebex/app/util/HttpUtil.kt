package com.valnebex.app.util

import com.valnebex.app.dto.UrlContentRequest
import java.io.File
import java.net.InetSocketAddress
import java.net.Proxy
import java.util.concurrent.TimeUnit
import okhttp3.Credentials
import okhttp3.OkHttpClient
import okhttp3.Request

/** Plain HTTP GETs, direct or through the local HTTP inbound on 127.0.0.1:httpPort. */
object HttpUtil {
    /**
     * Built once, on first use. Each request derives its own client from it with newBuilder, which
     * shares this client's connection pool and dispatcher.
     */
    private val baseClient by lazy { OkHttpClient() }

    /**
     * The timeout is in milliseconds and applies to the connect and to each read separately.
     */
    private fun client(req: UrlContentRequest): OkHttpClient {
        val builder = baseClient.newBuilder()
            .connectTimeout(req.timeout.toLong(), TimeUnit.MILLISECONDS)
            .readTimeout(req.timeout.toLong(), TimeUnit.MILLISECONDS)
        // A port of zero or below means the request goes direct, with no proxy.
        if (req.httpPort > 0) {
            builder.proxy(Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", req.httpPort)))
            if (!req.username.isNullOrEmpty()) {
                val credential = Credentials.basic(req.username, req.password.orEmpty())
                // Returning null when the request already carried credentials gives up after one
                // rejected try, instead of resending the same credential forever on each 407.
                builder.proxyAuthenticator { _, response ->
                    if (response.request.header("Proxy-Authorization") != null) null
                    else response.request.newBuilder().header("Proxy-Authorization", credential).build()
                }
            }
        }
        return builder.build()
    }

    /** The body of a GET of req.url; null on any failure or a non-2xx reply. */
    fun getUrlContent(req: UrlContentRequest): String? {
        // execute() blocks the calling thread, so callers must not be on the main thread.
        return try {
            client(req).newCall(Request.Builder().url(req.url).build()).execute().use { response ->
                if (response.isSuccessful) response.body?.string() else null
            }
        } catch (e: Exception) {
            LogUtil.e("com.valnebex.app", "getUrlContent failed: ${req.url}", e)
            null
        }
    }

    /** Saves the body of a GET of req.url into [file]; false on any failure or a non-2xx reply. */
    fun downloadToFile(req: UrlContentRequest, file: File): Boolean {
        return try {
            client(req).newCall(Request.Builder().url(req.url).build()).execute().use { response ->
                val body = response.body
                // This return exits downloadToFile itself, and use still closes the response.
                if (!response.isSuccessful || body == null) return false
                file.outputStream().use { out -> body.byteStream().copyTo(out) }
                true
            }
        } catch (e: Exception) {
            LogUtil.e("com.valnebex.app", "downloadToFile failed: ${req.url}", e)
            false
        }
    }
}
