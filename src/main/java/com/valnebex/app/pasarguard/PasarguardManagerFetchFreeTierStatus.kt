/*
 * Fetches the signed-in user's free-tier status. It uses the same token check, IO-dispatcher GET
 * and Result wrapping as the node fetch. The body is read once inside use, so the response is
 * closed on every path.
 */
package com.valnebex.app.pasarguard

import com.valnebex.app.util.JsonUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

suspend fun PasarguardManager.fetchFreeTierStatusBlock(): Result<PasarguardManager.FreeTierStatusResponse> = withContext(Dispatchers.IO) {
    val currentToken = getToken()
    // A missing token fails early, and no request is made.
    if (currentToken.isNullOrBlank()) {
        return@withContext Result.failure(Exception("کاربر وارد نشده است."))
    }

    try {
        val request = Request.Builder()
            .url("$baseUrl/sub/$currentToken/free-tier/status")
            .get()
            .build()

        httpClient.newCall(request).execute().use { response ->
            val json = response.body?.string() ?: ""
            if (response.isSuccessful) {
                val status = JsonUtil.fromJsonSafe(json, PasarguardManager.FreeTierStatusResponse::class.java)
                // A null parse turns a 200 response into a failure rather than a success with no
                // data.
                if (status != null) {
                    Result.success(status)
                } else {
                    Result.failure(Exception("خطا در پردازش وضعیت اینترنت رایگان."))
                }
            } else {
                // Error responses report only the HTTP status code, such as "(503)", and the body
                // is not inspected.
                Result.failure(Exception("خطا در دریافت وضعیت اینترنت رایگان (${response.code})"))
            }
        }
    } catch (e: Exception) {
        // Network or I/O exceptions are returned as failures, so callers never need a try/catch.
        Result.failure(e)
    }
}
