/*
 * Looks up branding for a reseller code without a login token. On success it stores the parsed
 * result in cachedBranding before returning it. Every parse, HTTP or transport problem comes back
 * as a Result failure.
 */
package com.valnebex.app.pasarguard

import com.valnebex.app.util.JsonUtil
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

suspend fun PasarguardManager.fetchBrandingBlock(resellerCode: String): Result<PasarguardManager.BrandingInfo> = withContext(Dispatchers.IO) {
    try {
        // Encoding stops characters such as &, = or spaces from breaking the query string; for
        // example "a b&c" is sent as "a+b%26c".
        val encodedRef = URLEncoder.encode(resellerCode, "UTF-8")
        val url = "$baseUrl/api/web/auth/branding?ref=$encodedRef"
        
        val request = Request.Builder().url(url).get().build()
        httpClient.newCall(request).execute().use { response ->
            val json = response.body?.string() ?: ""
            if (response.isSuccessful) {
                val branding = JsonUtil.fromJsonSafe(json, PasarguardManager.BrandingInfo::class.java)
                if (branding != null) {
                    // Only a successful, parseable response replaces the cache, so a failure keeps
                    // any earlier cachedBranding.
                    cachedBranding = branding
                    Result.success(branding)
                } else {
                    Result.failure(Exception("خطا در پردازش اطلاعات برند"))
                }
            } else {
                // The HTTP status code is added to the message, so a 404 gives "(404)".
                Result.failure(Exception("خطا در دریافت برند (${response.code})"))
            }
        }
    } catch (e: Exception) {
        Result.failure(e)
    }
}
