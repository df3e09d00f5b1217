/*
 * Fetches a payment intent's status with a GET to a path built from the stored token and publicId,
 * and returns the parsed status text.
 */
package com.valnebex.app.pasarguard

import com.valnebex.app.util.JsonUtil
import okhttp3.Request

/**
 * Fetches the current status of a previously created payment intent.
 */
suspend fun PasarguardManager.checkIntentStatusBlock(publicId: String): Result<String> {
    val token = getToken()
    if (token.isNullOrBlank()) {
        return Result.failure(Exception("کاربر وارد نشده است."))
    }

    return try {
        val request = Request.Builder()
            .url("$baseUrl/sub/$token/payments/intents/$publicId")
            .get()
            .build()

        // use closes the response on every exit, including the early failure return inside the
        // lambda.
        httpClient.newCall(request).execute().use { response ->
            val bodyText = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                return Result.failure(Exception("خطا در استعلام وضعیت پرداخت."))
            }
            val data = JsonUtil.fromJsonSafe(bodyText, PasarguardManager.PaymentIntentStatusResponse::class.java)
            // If the body does not parse or has no status, the call still succeeds, with unknown
            // as the status.
            Result.success(data?.status ?: "unknown")
        }
    } catch (e: Exception) {
        Result.failure(e)
    }
}
