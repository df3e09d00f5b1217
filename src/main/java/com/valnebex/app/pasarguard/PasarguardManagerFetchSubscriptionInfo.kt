/*
 * Requests subscription info for the stored token and parses it into SubInfoResponse. Each outcome
 * is mapped to a Result: a missing token, an HTTP error, an unparseable body or an exception.
 */
package com.valnebex.app.pasarguard

import com.valnebex.app.util.JsonUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

/**
 * دریافت اطلاعات اشتراک.
 */
suspend fun PasarguardManager.fetchSubscriptionInfoBlock(): Result<PasarguardManager.SubInfoResponse> = withContext(Dispatchers.IO) {
    val token = getToken()?.takeIf { it.isNotBlank() } ?: return@withContext Result.failure(Exception("کاربر وارد نشده است."))
    try {
        val request = Request.Builder()
            .url("$baseUrl/sub/$token/info")
            .get()
            .build()

        httpClient.newCall(request).execute().use { response ->
            val body = response.body?.string() ?: ""
            if (response.isSuccessful) {
                val info = JsonUtil.fromJsonSafe(body, PasarguardManager.SubInfoResponse::class.java)
                if (info != null) {
                    Result.success(info)
                } else {
                    Result.failure(Exception("خطا در خواندن مشخصات اشتراک."))
                }
            } else {
                // The HTTP status code is added to the failure message, so a 404 reply gives a
                // message ending in (404).
                Result.failure(Exception("خطا در دریافت اشتراک (${response.code})"))
            }
        }
    } catch (e: Exception) {
        Result.failure(e)
    }
}
