/*
 * Loads card-to-card payment instructions for the stored token on the IO dispatcher and returns
 * either the parsed response or a failure.
 */
package com.valnebex.app.pasarguard

import com.valnebex.app.util.JsonUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

/**
 * دریافت مشخصات کارت به کارت برای پرداخت.
 */
suspend fun PasarguardManager.fetchPaymentInstructionsBlock(): Result<PasarguardManager.CardInstructionsResponse> = withContext(Dispatchers.IO) {
    val token = getToken()?.takeIf { it.isNotBlank() } ?: return@withContext Result.failure(Exception("کاربر وارد نشده است."))
    try {
        val request = Request.Builder()
            .url("$baseUrl/sub/$token/payments/instructions")
            .get()
            .build()

        // The use block closes the response on every path, including when reading or parsing
        // throws.
        httpClient.newCall(request).execute().use { response ->
            val body = response.body?.string() ?: ""
            if (response.isSuccessful) {
                val res = JsonUtil.fromJsonSafe(body, PasarguardManager.CardInstructionsResponse::class.java)
                // Unlike the package list, an unparseable successful body counts as a failure
                // rather than an empty value.
                if (res != null) Result.success(res)
                else Result.failure(Exception("خطا در خواندن مشخصات پرداخت."))
            } else {
                Result.failure(Exception("درگاه کارت به کارت در دسترس نیست."))
            }
        }
    } catch (e: Exception) {
        // Network and I/O exceptions from execute are returned as a failure instead of propagating
        // to the caller.
        Result.failure(e)
    }
}
