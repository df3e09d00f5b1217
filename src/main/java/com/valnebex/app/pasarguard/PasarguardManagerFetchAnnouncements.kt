/*
 * Loads the signed-in user's announcements on the IO dispatcher and returns a Result instead of
 * letting exceptions escape. The token from getToken goes into the request path, so a missing or
 * blank token fails before any network call.
 */
package com.valnebex.app.pasarguard

import com.valnebex.app.util.JsonUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

suspend fun PasarguardManager.fetchAnnouncementsBlock(): Result<List<PasarguardManager.AnnouncementItem>> = withContext(Dispatchers.IO) {
    val currentToken = getToken()
    if (currentToken.isNullOrBlank()) {
        return@withContext Result.failure(Exception("کاربر وارد نشده است."))
    }

    try {
        val request = Request.Builder()
            .url("$baseUrl/sub/$currentToken/announcements")
            .get()
            .build()

        httpClient.newCall(request).execute().use { response ->
            val json = response.body?.string() ?: ""
            if (response.isSuccessful) {
                val announcements = JsonUtil.fromJsonSafe(json, Array<PasarguardManager.AnnouncementItem>::class.java)
                // If fromJsonSafe returns null, this still succeeds with an empty list, unlike the
                // other fetchers, which fail on a null parse.
                Result.success(announcements?.toList() ?: emptyList())
            } else {
                Result.failure(Exception("خطا در بارگذاری اطلاعیه‌ها."))
            }
        }
    } catch (e: Exception) {
        // Exceptions from execute or from reading the body become a failure.
        Result.failure(e)
    }
}
