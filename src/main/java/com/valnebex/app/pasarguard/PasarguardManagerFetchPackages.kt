/*
 * Fetches the purchasable retail packages for the stored token on the IO dispatcher and reports
 * every outcome as a Result instead of throwing.
 */
package com.valnebex.app.pasarguard

import com.valnebex.app.util.JsonUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

/**
 * دریافت لیست بسته‌های قابل خرید.
 */
suspend fun PasarguardManager.fetchPackagesBlock(): Result<List<PasarguardManager.RetailPackageItem>> = withContext(Dispatchers.IO) {
    // A null or blank token fails at once, so no request is ever built with an empty path segment.
    val token = getToken()?.takeIf { it.isNotBlank() } ?: return@withContext Result.failure(Exception("کاربر وارد نشده است."))
    try {
        val request = Request.Builder()
            .url("$baseUrl/sub/$token/retail/packages")
            .get()
            .build()

        httpClient.newCall(request).execute().use { response ->
            val body = response.body?.string() ?: ""
            if (response.isSuccessful) {
                // A successful body that does not parse yields an empty list, still reported as
                // success.
                val list = JsonUtil.fromJsonSafe(body, Array<PasarguardManager.RetailPackageItem>::class.java)?.toList() ?: emptyList()
                Result.success(list)
            } else {
                Result.failure(Exception("خطا در بارگذاری لیست بسته‌ها."))
            }
        }
    } catch (e: Exception) {
        Result.failure(e)
    }
}
