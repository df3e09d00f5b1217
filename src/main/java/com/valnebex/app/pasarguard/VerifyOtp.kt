/*
 * Sends the phone number, OTP code and a referral value as JSON to the verify endpoint. A
 * successful reply that has a subscription URL does several things in order: it registers the
 * subscription, saves the session with the token taken from that URL, runs an initial subscription
 * update and schedules announcement work. All of this runs on the IO dispatcher, and exceptions
 * are logged and returned as failures.
 */
package com.valnebex.app.pasarguard

import com.valnebex.app.handler.AngConfigManager
import com.valnebex.app.handler.AnnouncementWorker
import com.valnebex.app.pasarguard.PasarguardManager.VerifyOtpResponse
import com.valnebex.app.util.JsonUtil
import com.valnebex.app.util.LogUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Verifies the OTP code; on success saves the session and registers the subscription.
 */
suspend fun PasarguardManager.verifyOtpBlock(ref: String?, phoneNumber: String, code: String): Result<VerifyOtpResponse> {
    return withContext(Dispatchers.IO) {
        try {
            // A ref that is blank after trimming falls back to the reseller code, so both null and
            // "  " send getResellerCode().
            val effectiveRef = ref?.trim().takeIf { !it.isNullOrBlank() } ?: getResellerCode()
            val payload = mapOf(
                "phone_number" to phoneNumber.trim(),
                "code" to code.trim(),
                "ref" to effectiveRef
            )
            val jsonBody = JsonUtil.toJson(payload).toRequestBody(jsonMediaType)

            val request = Request.Builder()
                .url("$baseUrl/api/web/auth/verify-otp")
                .post(jsonBody)
                .build()

            httpClient.newCall(request).execute().use { response ->
                val bodyString = response.body?.string().orEmpty()

                if (!response.isSuccessful) {
                    val errorMsg = PasarguardManager.parseErrorDetail(bodyString) ?: "کد وارد شده نامعتبر است."
                    // return@use leaves only the use lambda. Its value becomes the result of use
                    // and so of withContext.
                    return@use Result.failure(Exception(errorMsg))
                }

                val data = JsonUtil.fromJsonSafe(bodyString, VerifyOtpResponse::class.java)
                // An HTTP success with no subscription URL, or a body that cannot be parsed, is
                // treated as an invalid reply and no session is saved.
                if (data != null && !data.subscriptionUrl.isNullOrBlank()) {
                    val extractedToken = extractTokenFromSubUrl(data.subscriptionUrl)
                    
                    // Register or update the subscription for this account
                    val subId = registerOrUpdateSubscription(data.subscriptionUrl)
                    
                    saveSession(
                        phone = phoneNumber.trim(),
                        token = extractedToken,
                        username = data.username.orEmpty(),
                        subUrl = data.subscriptionUrl,
                        subGuid = subId
                    )
                    
                    // Trigger the initial subscription update
                    try { AngConfigManager.updateConfigViaSubAll() } catch (e: Exception) {
                        LogUtil.e("com.valnebex.app", "Initial sub update failed", e)
                    }
                    AnnouncementWorker.schedule()
                    
                    Result.success(data)
                } else {
                    Result.failure(Exception("پاسخ نامعتبر از سرور دریافت شد."))
                }
            }
        } catch (e: Exception) {
            LogUtil.e("com.valnebex.app", "verifyOtp error", e)
            // Any exception in the block is wrapped in the same connection-error message. This
            // includes errors from registration or saving the session.
            Result.failure(Exception("خطا در برقراری ارتباط با سرور: ${e.localizedMessage}"))
        }
    }
}
