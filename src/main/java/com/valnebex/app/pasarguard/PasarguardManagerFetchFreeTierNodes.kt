/*
 * Requests the free-tier node list for the signed-in user, with the token in the URL path, and
 * runs the blocking OkHttp call on the IO dispatcher. On a non-success response the message comes
 * from the server body through parseErrorDetail, unlike the status fetch, which reports only the
 * code.
 */
package com.valnebex.app.pasarguard

import com.valnebex.app.util.JsonUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

suspend fun PasarguardManager.fetchFreeTierNodesBlock(): Result<PasarguardManager.FreeTierNodesResponse> = withContext(Dispatchers.IO) {
    val currentToken = getToken()
    // A null or blank token returns a failure without sending any request.
    if (currentToken.isNullOrBlank()) {
        return@withContext Result.failure(Exception("کاربر وارد نشده است."))
    }

    try {
        val request = Request.Builder()
            .url("$baseUrl/sub/$currentToken/free-tier/nodes")
            .get()
            .build()

        httpClient.newCall(request).execute().use { response ->
            val json = response.body?.string() ?: ""
            if (response.isSuccessful) {
                val nodes = JsonUtil.fromJsonSafe(json, PasarguardManager.FreeTierNodesResponse::class.java)
                // A success status with a body that fromJsonSafe cannot parse is still reported as
                // a failure.
                if (nodes != null) {
                    Result.success(nodes)
                } else {
                    Result.failure(Exception("خطا در دریافت سرورهای رایگان."))
                }
            } else {
                // When parseErrorDetail yields null, this fixed message is used for any error
                // status code.
                val detail = parseErrorDetail(json) ?: "سهمیه اینترنت رایگان امروز شما به پایان رسیده است."
                Result.failure(Exception(detail))
            }
        }
    } catch (e: Exception) {
        Result.failure(e)
    }
}
