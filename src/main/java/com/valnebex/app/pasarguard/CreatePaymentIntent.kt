/*
 * Creates a payment intent by posting the amount as JSON to the token's intents path, then parses
 * the reply into a PaymentIntentResponse; errors come back as Result.failure rather than being
 * thrown.
 */
package com.valnebex.app.pasarguard

import com.valnebex.app.util.JsonUtil
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Creates a payment intent for the specified amount in toman.
 */
suspend fun PasarguardManager.createPaymentIntentBlock(amountToman: Long): Result<PasarguardManager.PaymentIntentResponse> {
    val token = getToken()
    if (token.isNullOrBlank()) {
        return Result.failure(Exception("کاربر وارد نشده است."))
    }

    return try {
        // The body is a JSON object with the single key amount_toman, sent as jsonMediaType.
        val body = JsonUtil.toJson(mapOf("amount_toman" to amountToman)).toRequestBody(jsonMediaType)

        val request = Request.Builder()
            .url("$baseUrl/sub/$token/payments/intents")
            .post(body)
            .build()

        httpClient.newCall(request).execute().use { response ->
            val bodyText = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                // An error detail taken from the server's body is used first; a fixed message is
                // used when none can be parsed.
                val errorMessage = parseErrorDetail(bodyText) ?: "خطا در ایجاد درخواست پرداخت."
                return Result.failure(Exception(errorMessage))
            }
            val data = JsonUtil.fromJsonSafe(bodyText, PasarguardManager.PaymentIntentResponse::class.java)
            // A successful HTTP status with a body that does not parse still ends in failure.
            if (data != null) {
                Result.success(data)
            } else {
                Result.failure(Exception("خطا در ایجاد فاکتور شارژ."))
            }
        }
    } catch (e: Exception) {
        Result.failure(e)
    }
}
