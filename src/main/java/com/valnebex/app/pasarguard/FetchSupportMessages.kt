/*
 * Fetches the logged-in user's support messages on the IO dispatcher. A null or blank token ends
 * the call before any request is sent. Otherwise the token goes into the path of a GET request,
 * and the reply body is mapped to SupportMessagesResponse. Every failure, including a thrown
 * exception, comes back as Result.failure and is never rethrown.
 */
package com.valnebex.app.pasarguard

import com.valnebex.app.util.JsonUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

/**
 * پنل کاربری Pasarguard: سیستم پشتیبانی
 * دریافت پیام‌های پشتیبانی
 */
suspend fun PasarguardManager.fetchSupportMessagesBlock(): Result<PasarguardManager.SupportMessagesResponse> = withContext(Dispatchers.IO) {
    val accessToken = getToken()
    if (accessToken.isNullOrBlank()) return@withContext Result.failure(Exception("ابتدا وارد حساب کاربری خود شوید."))

    try {
        
        val request = Request.Builder()
            .url("${PasarguardManager.baseUrl}/sub/${accessToken}/support/messages")
            .get()
            .build()

        
        httpClient.newCall(request).execute().use { response ->
            val bodyStr = response.body?.string() ?: ""
            if (response.isSuccessful) {
                val messages = JsonUtil.fromJsonSafe(bodyStr, PasarguardManager.SupportMessagesResponse::class.java)
                // A 2xx reply whose body cannot be mapped, so parsing returns null, still counts
                // as a failure.
                if (messages != null) {
                    Result.success(messages)
                } else {
                    Result.failure(Exception("خطا در پردازش پیام‌های پشتیبانی."))
                }
            } else {
                Result.failure(Exception("خطا در دریافت پیام‌ها (${response.code})"))
            }
        }
    } catch (e: Exception) {
        Result.failure(e)
    }
}
