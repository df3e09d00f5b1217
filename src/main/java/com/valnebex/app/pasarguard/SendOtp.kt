/*
 * Requests a one-time code for a phone number, with no login token needed. The referral code comes
 * from the caller or, failing that, from getResellerCode. Both values go in a JSON map that is
 * posted to the send-otp endpoint. A 2xx reply with an unmappable body still succeeds with a
 * default SendOtpResponse, while exceptions are logged and rewrapped with a connection-error
 * message.
 */
package com.valnebex.app.pasarguard

import com.valnebex.app.util.JsonUtil
import com.valnebex.app.util.LogUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * پنل کاربری Pasarguard: ثبت‌نام و ورود با کد تأیید
 * ارسال کد تأیید (OTP) به شماره موبایل
 */
suspend fun PasarguardManager.sendOtpBlock(ref: String?, phoneNumber: String): Result<PasarguardManager.SendOtpResponse> = withContext(Dispatchers.IO) {
    try {
        // استفاده از کد فروشگاه در صورت عدم ارسال ref توسط کاربر
        val finalRef = ref?.trim()?.takeIf { it.isNotBlank() } ?: getResellerCode()
        val payload = mutableMapOf("phone_number" to phoneNumber.trim(), "ref" to finalRef)
        val body = JsonUtil.toJson(payload).toRequestBody(PasarguardManager.jsonMediaType)
        
        val request = Request.Builder()
            .url("${PasarguardManager.baseUrl}/api/web/auth/send-otp")
            .post(body)
            .build()

        
        httpClient.newCall(request).execute().use { response ->
            val bodyStr = response.body?.string() ?: ""
            if (response.isSuccessful) {
                val res = JsonUtil.fromJsonSafe(bodyStr, PasarguardManager.SendOtpResponse::class.java) ?: PasarguardManager.SendOtpResponse(true, "کد با موفقیت ارسال شد.")
                Result.success(res)
            } else {
                val errorDetail = parseErrorDetail(bodyStr) ?: "خطا در ارسال کد تایید (${response.code})"
                Result.failure(Exception(errorDetail))
            }
        }
    } catch (e: Exception) {
        LogUtil.e("com.valnebex.app", "sendOtp error", e)
        // The full exception is kept only in the log; the returned one carries just its localized
        // message.
        Result.failure(Exception("خطا در برقراری ارتباط با سرور: ${e.localizedMessage}"))
    }
}
