/*
 * Posts a support message, with an optional attachment URL, for the logged-in user. The token and
 * the content are checked before any request is made. The JSON body always holds the trimmed text
 * and adds attachment_url only when it is non-blank. It goes to the same token-based path that
 * fetchSupportMessagesBlock reads, and success returns true without reading the body.
 */
package com.valnebex.app.pasarguard

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import com.valnebex.app.util.JsonUtil

/**
 * پنل کاربری Pasarguard: سیستم پشتیبانی
 * ارسال پیام پشتیبانی
 */
suspend fun PasarguardManager.sendSupportMessageBlock(text: String, attachmentUrl: String?): Result<Boolean> = withContext(Dispatchers.IO) {
    val accessToken = getToken()
    if (accessToken.isNullOrBlank()) return@withContext Result.failure(Exception("ابتدا وارد حساب کاربری خود شوید."))
    // Either text or an attachment is enough; blank text with an image URL passes and sends an
    // empty "text" field.
    if (text.isBlank() && attachmentUrl.isNullOrBlank()) return@withContext Result.failure(Exception("متن پیام یا تصویر نمی‌تواند خالی باشد."))

    try {
        
        val payload = mutableMapOf("text" to text.trim())
        if (!attachmentUrl.isNullOrBlank()) {
            payload["attachment_url"] = attachmentUrl
        }
        
        val body = JsonUtil.toJson(payload).toRequestBody(PasarguardManager.jsonMediaType)
        val request = Request.Builder()
            .url("${PasarguardManager.baseUrl}/sub/${accessToken}/support/messages")
            .post(body)
            .build()

        
        httpClient.newCall(request).execute().use { response ->
            if (response.isSuccessful) {
                Result.success(true)
            } else {
                // The body is read only on failure, to pull out an error detail.
                val bodyStr = response.body?.string() ?: ""
                val errorDetail = parseErrorDetail(bodyStr) ?: "خطا در ارسال پیام (${response.code})"
                Result.failure(Exception(errorDetail))
            }
        }
    } catch (e: Exception) {
        Result.failure(e)
    }
}
