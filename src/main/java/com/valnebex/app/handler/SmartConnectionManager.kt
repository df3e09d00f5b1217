/*
 * Decides how to connect a logged-in user and starts the connection. connectSmart reads the saved
 * target and either hands off to FreeTierManager for the free tier or checks the account's paid
 * status through resolveAccountMode. For a paid account it gathers the stored main-server
 * profiles, narrows them with filterCandidatesForTarget and lets SmartServerSelector pick one
 * before launching the service through LauncherManager. The saved target and the speedtest flag
 * live in MMKV settings behind the getter and setter pairs. Progress is pushed through the
 * onStageChanged callback, and handled outcomes come back as SmartConnectResult variants.
 */
package com.valnebex.app.handler

import android.content.Context
import com.valnebex.app.core.LauncherManager
import com.valnebex.app.dto.entities.ProfileItem
import com.valnebex.app.pasarguard.PasarguardManager
import com.valnebex.app.ui.freetier.FreeTierManager
import com.valnebex.app.util.LogUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

object SmartConnectionManager {
    private const val TAG = "SmartConnectionManager"

    /**
     * A target of "auto" uses every main server and "free_tier" goes to the free tier. A value
     * with the "guid:" prefix pins one server, and any other string is matched against location
     * keys taken from server remarks.
     */
    const val TARGET_AUTO = "auto"
    const val TARGET_FREE = "free_tier"
    const val PREFIX_GUID = "guid:"
    const val PREF_SMART_TARGET = "pref_smart_connection_target"
    const val PREF_SMART_SPEEDTEST_ENABLED = "pref_smart_speedtest_enabled"

    /**
     * The pool a connection is drawn from: paid main servers or the free tier.
     */
    enum class AccountConnectionMode {
        MAIN,
        FREE
    }

    /**
     * The outcome of connectSmart; handled failures arrive as Error or FreeExhausted rather than
     * as exceptions.
     */
    sealed interface SmartConnectResult {
        data object NeedLogin : SmartConnectResult
        data class ConnectedFree(val nodeName: String, val pingMs: Long, val speedKbps: Double) : SmartConnectResult
        data class ConnectedMain(
            val serverGuid: String,
            val serverName: String,
            val location: SmartServerSelector.LocationInfo,
            val pingMs: Long,
            val speedKbps: Double,
        ) : SmartConnectResult

        data object FreeExhausted : SmartConnectResult
        data class Error(val message: String) : SmartConnectResult
    }

    fun getSelectedTarget(): String {
        // A missing or blank stored value falls back to TARGET_AUTO, so callers always get a
        // usable target.
        return MmkvManager.decodeSettingsString(PREF_SMART_TARGET)
            ?.takeIf { it.isNotBlank() }
            ?: TARGET_AUTO
    }

    fun setSelectedTarget(target: String) {
        // A blank target is stored as TARGET_AUTO, which matches the fallback used on read.
        MmkvManager.encodeSettings(PREF_SMART_TARGET, target.ifBlank { TARGET_AUTO })
    }

    fun isSpeedtestEnabled(): Boolean {
        // Returns false when the flag has never been set.
        return MmkvManager.decodeSettingsBool(PREF_SMART_SPEEDTEST_ENABLED, false)
    }

    fun setSpeedtestEnabled(enabled: Boolean) {
        MmkvManager.encodeSettings(PREF_SMART_SPEEDTEST_ENABLED, enabled)
    }

    /**
     * Returns MAIN at the first test that passes, in this order: a positive balance, an active
     * package with quota left, or an active subscription with traffic left that has not expired.
     * Otherwise it returns FREE, and a null summary or subInfo simply skips its own tests.
     */
    fun resolveAccountMode(
        summary: PasarguardManager.PaymentSummaryResponse?,
        subInfo: PasarguardManager.SubInfoResponse?,
        nowEpochSeconds: Long = System.currentTimeMillis() / 1000,
    ): AccountConnectionMode {
        // The larger of the two balances is used, with missing values counted as zero; for
        // example, usable 0 and wallet 500 gives 500, which means MAIN.
        val walletBalance = maxOf(summary?.usableBalance ?: 0L, summary?.walletBalance ?: 0L)
        if (walletBalance > 0L) {
            return AccountConnectionMode.MAIN
        }

        val activePkg = summary?.activePackage
        if (activePkg != null) {
            // A quota of zero or less counts as unlimited. A 10 GB quota with 10 GB used fails
            // both tests and falls through to the subscription check.
            val isUnlimited = activePkg.trafficQuotaBytes <= 0L
            val hasTrafficLeft = activePkg.usedTrafficBytes < activePkg.trafficQuotaBytes
            if (isUnlimited || hasTrafficLeft) {
                return AccountConnectionMode.MAIN
            }
        }

        if (subInfo != null && subInfo.status.equals("active", ignoreCase = true)) {
            val quota = subInfo.dataLimit ?: 0L
            val used = subInfo.usedTraffic ?: 0L
            // Null limits and a null expiry default to zero, which means no limit and no expiry.
            // An expire of 1000 against a now of 2000 is expired, so the result is FREE even when
            // traffic is left.
            val hasTraffic = quota <= 0L || used < quota
            val expireTs = subInfo.expire ?: 0L
            val notExpired = expireTs <= 0L || expireTs > nowEpochSeconds
            if (hasTraffic && notExpired) {
                return AccountConnectionMode.MAIN
            }
        }

        return AccountConnectionMode.FREE
    }

    /**
     * Prefers the subscription's own server list when a sub guid is known, and falls back to all
     * servers if that list is empty. The free-tier guid is always removed, and guids whose config
     * cannot be decoded are dropped.
     */
    fun getMainServerProfiles(): List<Pair<String, ProfileItem>> {
        val subId = PasarguardManager.getSubGuid()
        val guids = if (subId.isNullOrBlank()) {
            MmkvManager.decodeAllServerList()
        } else {
            MmkvManager.decodeServerList(subId).ifEmpty { MmkvManager.decodeAllServerList() }
        }.filter { it != FreeTierManager.GUID_FREE_TIER }
        return guids.mapNotNull { guid ->
            MmkvManager.decodeServerConfig(guid)?.let { guid to it }
        }
    }

    /**
     * The result is empty only when servers is empty. A pinned guid that is no longer present, or
     * a location key that matches nothing, widens to every server.
     */
    fun filterCandidatesForTarget(
        servers: List<Pair<String, ProfileItem>>,
        target: String,
    ): List<String> {
        if (target == TARGET_AUTO || target.isBlank()) {
            return servers.map { it.first }
        }

        if (target.startsWith(PREFIX_GUID)) {
            val exactGuid = target.removePrefix(PREFIX_GUID)
            // For example, "guid:abc" returns ["abc"] when server abc is present.
            return if (servers.any { it.first == exactGuid }) listOf(exactGuid) else servers.map { it.first }
        }

        val filtered = servers.filter { (_, profile) ->
            SmartServerSelector.extractLocation(profile.remarks).key == target
        }.map { it.first }
        return filtered.ifEmpty { servers.map { it.first } }
    }

    suspend fun connectSmart(
        context: Context,
        targetOverride: String? = null,
        onStageChanged: (SmartConnectStage) -> Unit = {},
    ): SmartConnectResult = withContext(Dispatchers.IO) {
        // The login check runs before any network or storage work.
        if (!PasarguardManager.isLoggedIn()) return@withContext SmartConnectResult.NeedLogin

        // An override replaces the stored target for this call only and is not saved.
        val target = targetOverride ?: getSelectedTarget()
        // The free target skips the account check entirely and calls connectFreeTierInternal
        // without passing the speedtest flag.
        if (target == TARGET_FREE) {
            onStageChanged(SmartConnectStage.PROBING_SERVERS)
            return@withContext when (val outcome = FreeTierManager.connectFreeTierInternal(context = context)) {
                is FreeTierManager.FreeTierConnectOutcome.Connected -> SmartConnectResult.ConnectedFree(
                    nodeName = outcome.node.name,
                    pingMs = outcome.pingMs,
                    speedKbps = outcome.speedKbps,
                )

                is FreeTierManager.FreeTierConnectOutcome.Exhausted -> SmartConnectResult.FreeExhausted
                is FreeTierManager.FreeTierConnectOutcome.Error -> SmartConnectResult.Error(outcome.message)
            }
        }

        onStageChanged(SmartConnectStage.CHECKING_ACCOUNT)
        // Both account requests run concurrently, and a failed Result from either becomes null
        // through getOrNull.
        val (summaryRes, subInfoRes) = coroutineScope {
            val summaryDef = async { PasarguardManager.fetchSummary().getOrNull() }
            val subInfoDef = async { PasarguardManager.fetchSubscriptionInfo().getOrNull() }
            summaryDef.await() to subInfoDef.await()
        }

        // The offline fallback applies only when both responses are null. If just one arrives,
        // resolveAccountMode decides from that one alone.
        val accountMode = if (summaryRes == null && subInfoRes == null) {
            // If network fails, but we have cached main servers, assume MAIN, otherwise FREE
            if (getMainServerProfiles().isNotEmpty()) AccountConnectionMode.MAIN else AccountConnectionMode.FREE
        } else {
            resolveAccountMode(summary = summaryRes, subInfo = subInfoRes)
        }

        val speedtestEnabled = isSpeedtestEnabled()
        
        val selection = when (accountMode) {
            AccountConnectionMode.MAIN -> {
                var profiles = getMainServerProfiles()
                // With no stored main profiles but a subscription URL present, one subscription
                // refresh is tried and the list is re-read. A thrown error is logged and falls
                // through to the empty check below.
                if (profiles.isEmpty()) {
                    val subUrl = PasarguardManager.getSubUrl()
                    if (!subUrl.isNullOrBlank()) {
                        onStageChanged(SmartConnectStage.UPDATING_SUBSCRIPTION)
                        try {
                            AngConfigManager.updateConfigViaSubAll()
                            profiles = getMainServerProfiles()
                        } catch (e: Exception) {
                            LogUtil.e(TAG, "Auto subscription update failed", e)
                        }
                    }
                }
                if (profiles.isEmpty()) {
                    return@withContext SmartConnectResult.Error("هیچ سروری در اشتراک شما یافت نشد. لطفاً بروزرسانی سرورها را بزنید.")
                }
                
                val candidates = filterCandidatesForTarget(profiles, target)
                
                // When a guid target leaves exactly one candidate, benchmarking is skipped and a
                // placeholder result with -1 delays and -1 speed stands in for it.
                if (candidates.size == 1 && target.startsWith(PREFIX_GUID)) {
                    val guid = candidates.first()
                    onStageChanged(SmartConnectStage.CONNECTING)
                    SmartServerSelector.ServerBenchmarkResult(guid, -1L, -1L, -1.0)
                } else {
                    // The cache key is built from the target, for example "main_auto".
                    SmartServerSelector.selectBestServer(
                        context = context,
                        candidateGuids = candidates,
                        cacheKey = "main_$target",
                        includeSpeedtest = speedtestEnabled,
                        onProgress = { stage ->
                            when (stage) {
                                // TCP probing and real ping both map to the single PROBING_SERVERS
                                // stage.
                                SmartServerSelector.SmartSelectStage.TCP_PROBING,
                                SmartServerSelector.SmartSelectStage.REAL_PING -> onStageChanged(SmartConnectStage.PROBING_SERVERS)
                                SmartServerSelector.SmartSelectStage.SPEED_TESTING -> onStageChanged(SmartConnectStage.SPEED_TESTING)
                            }
                        },
                    )
                }
            }

            // This branch returns directly, so the code after the when runs only for MAIN.
            AccountConnectionMode.FREE -> {
                onStageChanged(SmartConnectStage.PROBING_SERVERS)
                return@withContext when (val outcome = FreeTierManager.connectFreeTierInternal(context = context, includeSpeedtest = speedtestEnabled)) {
                    is FreeTierManager.FreeTierConnectOutcome.Connected -> SmartConnectResult.ConnectedFree(
                        nodeName = outcome.node.name,
                        pingMs = outcome.pingMs,
                        speedKbps = outcome.speedKbps,
                    )

                    is FreeTierManager.FreeTierConnectOutcome.Exhausted -> SmartConnectResult.FreeExhausted
                    is FreeTierManager.FreeTierConnectOutcome.Error -> SmartConnectResult.Error(outcome.message)
                }
            }
        }

        // A null selection from selectBestServer is reported as a fixed error message.
        if (selection == null) {
            return@withContext SmartConnectResult.Error("هیچ‌کدام از سرورهای اصلی پاسخگو نیستند. لطفاً اینترنت خود را بررسی کنید.")
        }

        // The profile may be null. In that case the server name falls back to the display name
        // that extractLocation gives for null remarks.
        val chosenProfile = MmkvManager.decodeServerConfig(selection.guid)
        val chosenLocation = SmartServerSelector.extractLocation(chosenProfile?.remarks)

        onStageChanged(SmartConnectStage.CONNECTING)
        // The selection is stored before the service starts, so it stays stored even if the start
        // throws.
        MmkvManager.setSelectServer(selection.guid)
        try {
            // Real delay is used when it is positive, otherwise TCP delay. For the pinned
            // placeholder both are -1, so -1 is reported.
            LauncherManager.startService(context, selection.guid)
            return@withContext SmartConnectResult.ConnectedMain(
                serverGuid = selection.guid,
                serverName = chosenProfile?.remarks ?: chosenLocation.displayName,
                location = chosenLocation,
                pingMs = selection.realDelayMs.takeIf { it > 0 } ?: selection.tcpDelayMs,
                speedKbps = selection.downloadSpeedKbps,
            )
        } catch (e: Exception) {
            LogUtil.e(TAG, "Failed to start service", e)
            return@withContext SmartConnectResult.Error("خطا در شروع سرویس: ${e.localizedMessage}")
        }
    }

    /**
     * connectSmart emits every stage here except IDLE.
     */
    enum class SmartConnectStage {
        IDLE,
        CHECKING_ACCOUNT,
        UPDATING_SUBSCRIPTION,
        PROBING_SERVERS,
        SPEED_TESTING,
        CONNECTING,
    }
}
