package com.valnebex.app.handler

import com.valnebex.app.dto.entities.SubscriptionItem
import com.valnebex.app.fmt.VlessFmt
import com.valnebex.app.util.LogUtil
import com.valnebex.app.util.Utils
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request

/** Subscription updates: fetch each subscription and replace its servers. */
object AngConfigManager {

    /**
     * One lazily built client with 15 s timeouts is shared by every update.
     */
    private val httpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build()
    }

    /**
     * Updates every enabled subscription that has a URL; returns how many servers were stored.
     * A subscription that fails to fetch, or whose reply holds no server, keeps its servers.
     */
    fun updateConfigViaSubAll(): Int {
        var count = 0
        MmkvManager.decodeSubscriptions().forEach { cache ->
            val sub = cache.subscription
            if (sub.enabled && sub.url.isNotBlank()) count += updateConfigViaSub(cache.guid, sub)
        }
        return count
    }

    private fun updateConfigViaSub(guid: String, sub: SubscriptionItem): Int {
        val body = try {
            // execute() blocks, so these updates must run off the main thread.
            httpClient.newCall(Request.Builder().url(sub.url).build()).execute().use { response ->
                if (!response.isSuccessful) return 0
                // The parse result, even null, replaces the earlier usage info.
                sub.usageInfo = SubscriptionInfoParser.parse(
                    response.header("subscription-userinfo"),
                    response.header("Profile-Title"),
                    response.header("support-url"),
                    response.header("profile-web-page-url"),
                )?.let { SubscriptionInfoParser.withWebPageFallback(it, sub.url) }
                // Saved before the body is read, so new usage info is kept even when the body
                // holds no server.
                MmkvManager.encodeSubscription(guid, sub)
                response.body?.string().orEmpty()
            }
        } catch (e: Exception) {
            LogUtil.e("com.valnebex.app", "Subscription update failed: ${sub.remarks}", e)
            return 0
        }

        // A body containing "://" is read as a plain link list; anything else goes through
        // Utils.decode first.
        val text = body.trim().let { if (it.contains("://")) it else Utils.decode(it) }
        // Lines that are not valid vless links are skipped.
        val profiles = text.lines().mapNotNull { VlessFmt.parse(it.trim()) }
        if (profiles.isEmpty()) return 0

        val selected = MmkvManager.getSelectServer()
        // Checked before removal, because afterwards the old profile and its subscriptionId are
        // gone.
        val wasSelected = selected != null && MmkvManager.decodeServerConfig(selected)?.subscriptionId == guid
        MmkvManager.removeServerViaSubid(guid)
        val guids = profiles.map { profile ->
            profile.subscriptionId = guid
            MmkvManager.encodeServerConfig("", profile)
        }
        // The selected server was one of the replaced ones: select the first new one instead.
        if (wasSelected) MmkvManager.setSelectServer(guids.first())
        return guids.size
    }
}
