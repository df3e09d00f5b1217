/*
 * Retrieves the user's payment summary for the stored token on the IO dispatcher. The token check,
 * request, parse and error mapping follow the same pattern as the other fetch blocks.
 */
package com.valnebex.app.pasarguard

import com.valnebex.app.util.JsonUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

/**
 * دریافت خلاصه وضعیت پرداخت کاربر.
 */
suspend fun PasarguardManager.fetchSummaryBlock(): Result<PasarguardManager.PaymentSummaryResponse> = withContext(Dispatchers.IO) {
    val token = getToken()?.takeIf { it.isNotBlank() } ?: return@withContext Result.failure(Exception("کاربر وارد نشده است."))
    try {
        val request = Request.Builder()
            .url("$baseUrl/sub/$token/payments/summary")
            .get()
            .build()

        // execute blocks the calling thread, which is why the whole body runs inside
        // withContext(Dispatchers.IO).
        httpClient.newCall(request).execute().use { response ->
            val body = response.body?.string() ?: ""
            if (response.isSuccessful) {
                val summary = JsonUtil.fromJsonSafe(body, PasarguardManager.PaymentSummaryResponse::class.java)
                if (summary != null) {
                    Result.success(summary)
                } else {
                    Result.failure(Exception("خطا در پردازش اطلاعات حساب."))
                }
            } else {
                // Non-2xx replies carry only the status code in the message, and the body read
                // above is not used on this path.
                Result.failure(Exception("خطا در دریافت وضعیت حساب (${response.code})"))
            }
        }
    } catch (e: Exception) {
        Result.failure(e)
    }
}
