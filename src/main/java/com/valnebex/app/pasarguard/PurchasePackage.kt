/*
 * Buys an extra package by its id for the logged-in user, then refreshes all subscriptions. A
 * blank token fails early. Otherwise a POST with an empty JSON body goes to the token-based
 * purchase path. Failures come back as Result.failure, carrying the detail parsed from the body
 * when there is one.
 */
package com.valnebex.app.pasarguard

import com.valnebex.app.handler.AngConfigManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * پنل کاربری Pasarguard: بسته‌های اضافی
 * خرید بسته اضافی
 */
suspend fun PasarguardManager.purchasePackageBlock(packageId: Int): Result<String> = withContext(Dispatchers.IO) {
    val accessToken = getToken()
    if (accessToken.isNullOrBlank()) return@withContext Result.failure(Exception("کاربر وارد نشده است."))

    try {
        // ارسال POST خالی به اندپوینت مسیر سابسکریپشن
        val emptyBody = "".toRequestBody(PasarguardManager.jsonMediaType)

        val request = Request.Builder()
            .url("${PasarguardManager.baseUrl}/sub/${accessToken}/retail/packages/${packageId}/purchase")
            .post(emptyBody)
            .build()

        
        httpClient.newCall(request).execute().use { response ->
            val bodyStr = response.body?.string() ?: ""
            if (response.isSuccessful) {
                // بعد از خرید سابسکریپشن‌ها را از سرور آپدیت می‌کنیم
                try {
                    // This runs only after a 2xx reply, and any exception it throws is swallowed,
                    // so a failed refresh still reports the purchase as successful.
                    AngConfigManager.updateConfigViaSubAll()
                } catch (e: Exception) {
                    // خطای به‌روزرسانی نادیده گرفته می‌شود
                }
                Result.success("بسته با موفقیت فعال شد!")
            } else {
                // With no parsable detail, the message falls back to the status code, e.g.
                // "(400)".
                val errorDetail = parseErrorDetail(bodyStr) ?: "خطا در خرید بسته (${response.code})"
                Result.failure(Exception(errorDetail))
            }
        }
    } catch (e: Exception) {
        Result.failure(e)
    }
}
