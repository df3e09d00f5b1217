/*
 * Uploads image bytes as a multipart form to the support endpoint for the stored token and returns
 * the attachment URL the server sends back. The token check runs before the switch to the IO
 * dispatcher, and the blocking call runs after it. Exceptions thrown inside that block come back
 * as a failed Result instead of being thrown.
 */
package com.valnebex.app.pasarguard

import com.valnebex.app.util.JsonUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

suspend fun PasarguardManager.uploadSupportImageBlock(
    fileName: String,
    imageBytes: ByteArray
): Result<String> {
    val currentToken = getToken()
    // A null or blank token fails at once and sends no request, because the upload URL path
    // contains the token.
    if (currentToken.isNullOrBlank()) return Result.failure(Exception("ابتدا وارد حساب کاربری خود شوید."))

    return withContext(Dispatchers.IO) {
        try {
            val requestBody = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("file", fileName, imageBytes.toRequestBody("image/*".toMediaType()))
                .build()

            val request = Request.Builder()
                .url("$baseUrl/sub/$currentToken/support/upload-image")
                .post(requestBody)
                .build()

            httpClient.newCall(request).execute().use { response ->
                val responseBody = response.body?.string().orEmpty()
                if (response.isSuccessful) {
                    val map = JsonUtil.fromJsonSafe(responseBody, Map::class.java)
                    // An absent key, a body that is not JSON, or an empty body all give an empty
                    // string here, and that becomes the failure below.
                    val url = map?.get("attachment_url")?.toString().orEmpty()
                    if (url.isNotBlank()) Result.success(url) else Result.failure(Exception("آدرس تصویر دریافت نشد."))
                } else {
                    // The server's error detail is used when one can be parsed. Otherwise the
                    // message includes the HTTP status, for example 413.
                    Result.failure(Exception(parseErrorDetail(responseBody) ?: "خطا در آپلود تصویر (${response.code})"))
                }
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
