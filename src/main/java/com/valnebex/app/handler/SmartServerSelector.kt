/*
 * Picks the fastest server from a list of profile ids in up to three stages, and groups servers by
 * country for display. Country is guessed from each profile's remarks: keywords are matched as
 * substrings, and two-letter codes are matched as standalone tokens. Selection first runs a TCP
 * connect probe on every candidate, then a core-based delay test on the candidates that answered,
 * then an optional download test on the best few. Winners are kept in an in-memory map keyed by
 * group for a fixed time. The download test starts a short-lived core with a local SOCKS inbound,
 * sends an HTTP request through it, and always stops that core afterwards.
 */
package com.valnebex.app.handler

import android.content.Context
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.valnebex.app.core.CoreConfigManager
import com.valnebex.app.core.CoreNativeManager
import com.valnebex.app.dto.entities.ProfileItem
import com.valnebex.app.util.JsonUtil
import com.valnebex.app.util.LogUtil
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ServerSocket
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import libv2ray.CoreCallbackHandler
import libv2ray.CoreController
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * طبقه‌بندی سرورها و انتخاب سریع‌ترین سرور با مرحله دوم دانلود دقیق (Speedtest):
 * TCP Ping -> Real Ping -> نمونه‌گیری دانلود فقط برای سرور(های) منتخب پینگ بالا
 */
object SmartServerSelector {
    private const val TAG = "SmartServerSelector"
    /**
     * Maximum number of core delay tests allowed to run at once in getRealPingInParallel.
     */
    private const val REAL_PING_CONCURRENCY = 4
    /**
     * A cached winner older than this many milliseconds (two minutes) is dropped on its next
     * lookup.
     */
    private const val CACHE_TTL_MS = 120_000L
    /**
     * Connect timeout in milliseconds passed to the socket probe for each server.
     */
    private const val TCP_TIMEOUT_MS = 1200
    /**
     * Used as both the connect and read timeout for the download test; the whole call gets this
     * value plus one extra second.
     */
    private const val SPEEDTEST_TIMEOUT_MS = 4_500L
    private const val DEFAULT_SPEEDTEST_URL = "https://speed.cloudflare.com/__down?bytes=204800"
    // مرحله دوم رو فقط روی تعداد محدودی از سریع‌ترین کاندیدهای پینگ اجرا می‌کنیم
    private const val TOP_CANDIDATES_FOR_SPEEDTEST = 3

    data class LocationInfo(
        val key: String,        // کلید داخلی، مثلاً "de", "nl"
        val displayName: String,// نام فارسی برای نمایش، مثلاً "آلمان"
        val flagEmoji: String   // ایموجی پرچم
    )

    data class LocationGroup(
        val key: String,
        val displayName: String,
        val flagEmoji: String,
        val serverGuids: List<String>
    )

    /**
     * خروجی Benchmark
     */
    data class ServerBenchmarkResult(
        val guid: String,
        val tcpDelayMs: Long,
        val realDelayMs: Long,
        val downloadSpeedKbps: Double
    )

    private data class CachedWinner(
        val result: ServerBenchmarkResult,
        val timestampMs: Long
    )

    /**
     * Maps a caller-chosen group key to its last winner and the time it was stored, and is shared
     * by all callers. A concurrent map is used because selections can run from several coroutines
     * at once.
     */
    private val winnerCache = ConcurrentHashMap<String, CachedWinner>()

    /**
     * فاز لحظه‌ای/مرحله فعلی اسمارت سلکشن برای UI
     */
    enum class SmartSelectStage {
        TCP_PROBING,
        REAL_PING,
        SPEED_TESTING
    }

    private data class CountryPattern(
        val key: String,
        val displayNameFa: String,
        val flag: String,
        val keywords: List<String>
    )

    /**
     * Order matters: extractLocation returns the first pattern that matches. A remark naming two
     * countries is therefore assigned to the one listed earlier.
     */
    private val countryPatterns: List<CountryPattern> = listOf(
        CountryPattern("de", "آلمان", "🇩🇪", listOf("🇩🇪", "آلمان", "germany", "deutschland", "frankfurt", "falkenstein", "nuremberg", "berlin", "munich")),
        CountryPattern("nl", "هلند", "🇳🇱", listOf("🇳🇱", "هلند", "netherlands", "holland", "amsterdam")),
        CountryPattern("fr", "فرانسه", "🇫🇷", listOf("🇫🇷", "فرانسه", "france", "paris", "strasbourg", "gravelines")),
        CountryPattern("tr", "ترکیه", "🇹🇷", listOf("🇹🇷", "ترکیه", "turkey", "istanbul", "ankara", "izmir")),
        CountryPattern("gb", "انگلیس", "🇬🇧", listOf("🇬🇧", "انگلیس", "بریتانیا", "لندن", "united kingdom", "england", "london", "britain")),
        CountryPattern("us", "آمریکا", "🇺🇸", listOf("🇺🇸", "آمریکا", "ایالات متحده", "united states", "usa", "new york", "los angeles", "dallas", "chicago", "miami", "seattle", "ashburn")),
        CountryPattern("fi", "فنلاند", "🇫🇮", listOf("🇫🇮", "فنلاند", "finland", "helsinki")),
        CountryPattern("ae", "امارات", "🇦🇪", listOf("🇦🇪", "امارات", "دبی", "uae", "dubai", "emirates")),
        CountryPattern("se", "سوئد", "🇸🇪", listOf("🇸🇪", "سوئد", "sweden", "stockholm")),
        CountryPattern("ch", "سوئیس", "🇨🇭", listOf("🇨🇭", "سوئیس", "switzerland", "zurich", "geneva")),
        CountryPattern("at", "اتریش", "🇦🇹", listOf("🇦🇹", "اتریش", "austria", "vienna")),
        CountryPattern("pl", "لهستان", "🇵🇱", listOf("🇵🇱", "لهستان", "poland", "warsaw")),
        CountryPattern("ca", "کانادا", "🇨🇦", listOf("🇨🇦", "کانادا", "canada", "toronto", "montreal")),
        CountryPattern("sg", "سنگاپور", "🇸🇬", listOf("🇸🇬", "سنگاپور", "singapore")),
        CountryPattern("jp", "ژاپن", "🇯🇵", listOf("🇯🇵", "ژاپن", "japan", "tokyo", "osaka")),
        CountryPattern("ru", "روسیه", "🇷🇺", listOf("🇷🇺", "روسیه", "russia", "moscow")),
        CountryPattern("it", "ایتالیا", "🇮🇹", listOf("🇮🇹", "ایتالیا", "italy", "milan", "rome")),
        CountryPattern("es", "اسپانیا", "🇪🇸", listOf("🇪🇸", "اسپانیا", "spain", "madrid"))
    )

    /**
     * Holds one compiled regex per country code, so each pattern is built only once and then
     * reused for every remark.
     */
    private val wordBoundaryRegexCache = ConcurrentHashMap<String, Regex>()

    /**
     * چک وجود کد کشور به صورت توکن مستقل (مرز کلمه)
     * مثلاً "de" در "de Frankfurt" یا "Server-DE" پیدا می‌شود، اما داخل کلمات دیگر مثل "Node" نه.
     */
    private fun containsCountryCodeToken(lowerText: String, code: String): Boolean {
        // The pattern accepts the code only when it is bounded by the start or end of the text or
        // by a character outside a-z and 0-9. Because the input is already lowercased, "server-de"
        // matches but "node" does not.
        val pattern = wordBoundaryRegexCache.getOrPut(code) {
            Regex("(^|[^a-z0-9])${Regex.escape(code)}([^a-z0-9]|\$)")
        }
        return pattern.containsMatchIn(lowerText)
    }

    /**
     * استخراج لوکیشن سرور از Remarks
     */
    fun extractLocation(remarks: String?): LocationInfo {
        // Null, empty and whitespace-only remarks all lead to the "other" location.
        val text = remarks.orEmpty().trim()
        if (text.isEmpty()) {
            return LocationInfo("other", "سایر لوکیشن\u200cها", "🌐")
        }

        val lower = text.lowercase(Locale.ROOT)

        // For each country, the substring keyword check is tried first, then the two-letter code
        // as a standalone token.
        for (pattern in countryPatterns) {
            val keywordMatch = pattern.keywords.any { keyword -> lower.contains(keyword) }
            if (keywordMatch || containsCountryCodeToken(lower, pattern.key)) {
                return LocationInfo(pattern.key, pattern.displayNameFa, pattern.flag)
            }
        }

        return LocationInfo("other", "سایر لوکیشن\u200cها", "🌐")
    }

    /**
     * تقسیم لیست سرورها به گروه‌های لوکیشنی در یک پاس
     */
    fun groupServersByLocation(
        servers: List<Pair<String, ProfileItem>>
    ): List<LocationGroup> {
        // Both maps are LinkedHashMaps, so within each group the guids keep the order of the input
        // list.
        val groups = LinkedHashMap<String, MutableList<String>>()
        val locationMeta = LinkedHashMap<String, LocationInfo>()

        servers.forEach { (guid, profile) ->
            val info = extractLocation(profile.remarks)
            // Every key reached here gets its metadata stored, so the later lookup by key finds an
            // entry for each group.
            locationMeta[info.key] = info
            groups.getOrPut(info.key) { mutableListOf() }.add(guid)
        }

        // Sorting puts "other" last, because it sorts as 1 and every other key as 0; the remaining
        // groups are then ordered by display name using plain string comparison.
        val sortedKeys = groups.keys.sortedWith(
            compareBy<String> { key -> if (key == "other") 1 else 0 }
                .thenBy { key -> locationMeta[key]?.displayName.orEmpty() }
        )

        return sortedKeys.map { key ->
            val info = locationMeta[key] ?: LocationInfo(key, "سایر لوکیشن\u200cها", "🌐")
            LocationGroup(
                key = key,
                displayName = info.displayName,
                flagEmoji = info.flagEmoji,
                serverGuids = groups[key].orEmpty()
            )
        }
    }

    fun invalidateCache() {
        winnerCache.clear()
    }

    /**
     * دریافت برنده‌ی کش‌شده برای یک گروه ثابت
     */
    fun getCachedWinner(cacheKey: String, validGuids: Set<String>): ServerBenchmarkResult? {
        // A missing key returns null without touching the map.
        val cached = winnerCache[cacheKey] ?: return null
        val isExpired = (System.currentTimeMillis() - cached.timestampMs) > CACHE_TTL_MS
        // The entry is also evicted when its winner is no longer among the current candidates, for
        // example after the server was removed from the group, so a stale guid is never returned.
        if (isExpired || cached.result.guid !in validGuids) {
            winnerCache.remove(cacheKey)
            return null
        }
        return cached.result
    }

    /**
     * منطق تصمیم‌گیری نهایی:
     * - اولویت اول: بیشترین سرعت دانلود (اگر مرحله Speedtest اجرا شده باشد)
     * - اولویت دوم: کمترین پینگ واقعی (اگر سرعت دانلود موجود نباشد)
     * - فقط اگر هیچ‌کدام موجود نبود null برگردانده می‌شود
     */
    fun pickBestResult(results: List<ServerBenchmarkResult>): ServerBenchmarkResult? {
        // Sort keys in order: highest download speed first, then results with a measured real
        // delay ahead of those without, then lower real delay, then lower TCP delay. For example,
        // if no speed was measured (-1.0 for all), A has real 120 and B has real 80, so B wins.
        val comparator = compareByDescending<ServerBenchmarkResult> { result -> result.downloadSpeedKbps }
            .thenByDescending { result -> result.realDelayMs > 0L }
            .thenBy { result -> result.realDelayMs }
            .thenBy { result -> result.tcpDelayMs }

        // Results where every metric is zero or negative are dropped first, so null is returned
        // only when no candidate produced any measurement.
        return results
            .filter { result -> result.downloadSpeedKbps > 0.0 || result.realDelayMs > 0L || result.tcpDelayMs > 0L }
            .sortedWith(comparator)
            .firstOrNull()
    }

    /**
     * انتخاب سریع‌ترین سرور:
     * 1. TCP Ping (واحد، سبک، بدون شروع Core)
     * 2. Real Ping (با پیش‌فرض 4 اتصال همزمان)
     * 3. در صورت فعال بودن includeSpeedtest (HIGH ping mode):
     *    فقط top X سریع‌ترین کاندیدها بر اساس پینگ برتر به Speedtest میروند
     */
    suspend fun selectBestServer(
        context: Context,
        candidateGuids: List<String>,
        cacheKey: String? = null,
        forceRefresh: Boolean = false,
        includeSpeedtest: Boolean = false,
        onProgress: ((SmartSelectStage) -> Unit)? = null
    ): ServerBenchmarkResult? = withContext(Dispatchers.IO) {
        // Duplicate guids are removed so each server is probed only once and appears only once in
        // the merged list.
        val normalizedCandidates = candidateGuids.distinct()
        if (normalizedCandidates.isEmpty()) return@withContext null

        // The cache is read only when a non-blank key is given and no refresh is forced. A hit
        // skips all network work.
        if (!forceRefresh && !cacheKey.isNullOrBlank()) {
            getCachedWinner(cacheKey, normalizedCandidates.toSet())?.let { cached ->
                return@withContext cached
            }
        }

        // مرحله 1: TCP Ping
        onProgress?.invoke(SmartSelectStage.TCP_PROBING)
        // One async TCP probe is started per candidate with no concurrency limit. These probes do
        // not start the core.
        val tcpResults = normalizedCandidates.map { guid ->
            async { measureTcpPing(guid) }
        }.awaitAll()

        // اگر همهٔ سرورهای باقیمانده TCP شکست خورده‌اند، برگرد و هیچ سرور خراب/مسدودی به مرحله بعد نفرست
        if (tcpResults.all { it.tcpDelayMs <= 0L }) {
            // Returning here stores nothing in the cache, so the next call probes again.
            return@withContext null
        }

        // مرحله 2: Real Ping فقط روی سرورهایی که TCP زنده بوده‌اند (فیزیکی)
        onProgress?.invoke(SmartSelectStage.REAL_PING)
        // Only servers whose TCP probe succeeded are passed to the more costly core delay test.
        val validTcpGuids = tcpResults.filter { it.tcpDelayMs > 0L }.map { it.guid }
        // Each result carries only a real delay; its TCP field is -1.
        val realPingResults = getRealPingInParallel(context, validTcpGuids, REAL_PING_CONCURRENCY)

        // ادغام مقادیر پینگ
        val merged = normalizedCandidates.map { guid ->
            val tcp = tcpResults.firstOrNull { it.guid == guid }?.tcpDelayMs ?: -1L
            // Candidates that were skipped or failed the real test get -1 here. The lookups scan
            // the lists once per candidate, so the cost grows with the square of the candidate
            // count.
            val real = realPingResults.firstOrNull { it.guid == guid }?.realDelayMs ?: -1L
            ServerBenchmarkResult(
                guid = guid,
                tcpDelayMs = tcp,
                realDelayMs = real,
                downloadSpeedKbps = -1.0
            )
        }

        // This ping-based pick is the answer when the download stage is off, or when no candidate
        // has a positive real delay.
        var finalResult = pickBestResult(merged)

        // مرحله ۳ (HIGH ping mode): Speedtest روی top X بهترین کاندیدهای پینگ
        if (includeSpeedtest) {
            // آماده‌سازی لیست کاندیدهای پینگ‌دار، سریع به آهسته، برای Speedtest
            val topPingCandidates = merged
                .filter { it.realDelayMs > 0L }
                .sortedBy { it.realDelayMs }
                .take(TOP_CANDIDATES_FOR_SPEEDTEST)

            // If no candidate passed the real delay test, the download stage is skipped and the
            // ping-based result stays.
            if (topPingCandidates.isNotEmpty()) {
                onProgress?.invoke(SmartSelectStage.SPEED_TESTING)

                // اجرای موازی Speedtest
                val speedTestResults = topPingCandidates.map { benchmarkResult ->
                    async {
                        // This call blocks its coroutine while it starts a core and downloads. The
                        // up to three tests run in parallel on the IO dispatcher.
                        val speed = measureDownloadSpeedKbps(context, benchmarkResult.guid)
                        benchmarkResult.copy(downloadSpeedKbps = speed)
                    }
                }.awaitAll()

                // انتخاب نهایی از بین برترین‌ها بر اساس سرعت دانلود
                if (speedTestResults.isNotEmpty()) {
                    // The pick is made only among the tested candidates. If every download fails
                    // and returns -1.0, pickBestResult falls back to the lowest real delay among
                    // those top candidates.
                    finalResult = pickBestResult(speedTestResults)
                }
            }
        }

        // کش کردن برای گروه (تنها اگر نتیجه معتبر باشد)
        if (!cacheKey.isNullOrBlank() && finalResult != null) {
            // Only a non-null result under a non-blank key is cached, stamped with the current
            // time so getCachedWinner can expire it.
            winnerCache[cacheKey] = CachedWinner(result = finalResult, timestampMs = System.currentTimeMillis())
        }

        finalResult
    }

    /**
     * دانلود فایل کوچک از طریق هسته موقت (لحظه‌ای)
     */
    fun measureDownloadSpeedKbps(
        context: Context,
        guid: String,
        downloadUrl: String = DEFAULT_SPEEDTEST_URL,
        timeoutMs: Long = SPEEDTEST_TIMEOUT_MS
    ): Double {
        // A failed status yields -1.0 without starting a core, and the caller treats that as "no
        // speed measured".
        val speedtestConfig = CoreConfigManager.getV2rayConfig4Speedtest(context, guid)
        if (!speedtestConfig.status) {
            return -1.0
        }
        return measureDownloadSpeedFromConfigJson(
            speedtestConfigJson = speedtestConfig.content,
            downloadUrl = downloadUrl,
            timeoutMs = timeoutMs
        )
    }

    fun measureDownloadSpeedFromConfigJson(
        speedtestConfigJson: String,
        downloadUrl: String = DEFAULT_SPEEDTEST_URL,
        timeoutMs: Long = SPEEDTEST_TIMEOUT_MS
    ): Double {
        // ۱. پیدا کردن پورت آزاد محلی
        val localPort = findFreePort() ?: return -1.0

        // ۲. جایگذاری Socks Inbound روی کانفیگ Speedtest
        val modifiedConfig = injectSocksInbound(speedtestConfigJson, localPort) ?: return -1.0

        // Declared outside the try block so the finally block can stop the core even if startup or
        // the download throws.
        var coreController: CoreController? = null
        return try {
            // ۳. ساخت و استارت CoreController بدون سیستم VPN
            coreController = CoreNativeManager.newCoreController(object : CoreCallbackHandler {
                // The callbacks are no-ops returning 0, since this core only backs the local proxy
                // and reports no status to the UI.
                override fun startup(): Long = 0

                override fun shutdown(): Long = 0

                override fun onEmitStatus(statusCode: Long, status: String?): Long = 0
            })
            // The config passed here already contains the injected SOCKS inbound on localPort,
            // which the HTTP client below connects through.
            coreController.startLoop(modifiedConfig, 0)

            // ۴. ساخت کلاینت HTTP از طریق پروکسی Socks محلی
            val client = OkHttpClient.Builder()
                .proxy(Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", localPort)))
                .connectTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .readTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .callTimeout(timeoutMs + 1000L, TimeUnit.MILLISECONDS)
                .build()

            val request = Request.Builder()
                .url(downloadUrl)
                .header("Cache-Control", "no-cache")
                .get()
                .build()

            // Timing starts before the call runs, so the result includes connection and handshake
            // time through the proxy, not just body transfer.
            val startNs = System.nanoTime()

            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return -1.0
                val body = response.body ?: return -1.0

                val buffer = ByteArray(16 * 1024)
                var bytesDownloaded = 0L
                body.byteStream().use { inputStream ->
                    var bytesRead: Int
                    // The body is read to its end and discarded; only the byte count is kept.
                    while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                        bytesDownloaded += bytesRead
                    }
                }

                val elapsedSec = (System.nanoTime() - startNs) / 1_000_000_000.0
                // The result is KiB per second: bytes / 1024 / seconds. For example, 102400 bytes
                // in 0.5 s gives 100 / 0.5 = 200.0. A zero byte count or zero elapsed time returns
                // -1.0 instead of dividing.
                if (bytesDownloaded <= 0L || elapsedSec <= 0.0) -1.0 else (bytesDownloaded / 1024.0) / elapsedSec
            }
        } catch (e: Exception) {
            // Any exception, including a timeout, is logged and reported as -1.0 so the selection
            // keeps going.
            LogUtil.e(TAG, "Download speedtest failed", e)
            -1.0
        } finally {
            // ۵. متوقف کردن لوپ و آزاد سازی منابع هسته
            coreController?.let {
                try {
                    // Errors while stopping are swallowed so they cannot replace the result
                    // already computed.
                    it.stopLoop()
                } catch (_: Exception) {
                }
            }
        }
    }

    private fun findFreePort(): Int? {
        return try {
            // Binding to port 0 lets the OS pick a free port. The socket is closed before
            // returning, so the core can bind that port afterwards.
            ServerSocket(0).use { serverSocket -> serverSocket.localPort }
        } catch (e: Exception) {
            LogUtil.e(TAG, "Failed to allocate ephemeral port", e)
            null
        }
    }

    private fun injectSocksInbound(configJson: String, port: Int): String? {
        try {
            // Input that does not parse to a JSON object returns null, and the caller then reports
            // -1.0.
            val root = JsonUtil.parseString(configJson)?.takeIf { it.isJsonObject }?.asJsonObject ?: return null
            val socksSettings = JsonObject().apply {
                addProperty("auth", "noauth")
                addProperty("udp", true)
            }
            val socksInbound = JsonObject().apply {
                addProperty("tag", "speedtest-socks")
                addProperty("listen", "127.0.0.1")
                addProperty("port", port)
                addProperty("protocol", "socks")
                add("settings", socksSettings)
            }
            val inbounds = JsonArray().apply {
                add(socksInbound)
            }
            // This replaces any existing inbounds array, leaving only the loopback SOCKS entry
            // with no auth.
            root.add("inbounds", inbounds)
            return root.toString()
        } catch (e: Exception) {
            LogUtil.e(TAG, "Failed to inject socks inbound", e)
            return null
        }
    }

    /**
     * TCP Ping به server:port پروفایل (-1 اگر اندازه‌گیری نشد)
     */
    private fun measureTcpPing(guid: String): ServerBenchmarkResult {
        // A missing profile, a blank host or a non-numeric port all produce -1 without opening a
        // socket.
        val profile = MmkvManager.decodeServerConfig(guid)
        val host = profile?.server
        val port = profile?.serverPort?.toIntOrNull()
        val delay = if (host.isNullOrBlank() || port == null) -1L else SpeedtestManager.socketConnectTime(host, port, TCP_TIMEOUT_MS)
        // Any delay of zero or below is normalized to -1, so callers only need the check delay >
        // 0. The real delay and speed are set to -1 here.
        return ServerBenchmarkResult(guid, if (delay > 0L) delay else -1L, -1L, -1.0)
    }

    /**
     * Real Ping از طریق هسته، حداکثر [concurrency] سرور همزمان
     */
    private suspend fun getRealPingInParallel(
        context: Context,
        guids: List<String>,
        concurrency: Int
    ): List<ServerBenchmarkResult> = coroutineScope {
        // Each coroutine must hold a permit during its delay test, so at most concurrency tests
        // run at once.
        val semaphore = Semaphore(concurrency)
        guids.map { guid ->
            async(Dispatchers.IO) {
                semaphore.withPermit {
                    val config = CoreConfigManager.getV2rayConfig4Speedtest(context, guid)
                    // A config that fails to build counts as -1, like a failed measurement.
                    val delay = if (config.status) {
                        CoreNativeManager.measureOutboundDelay(config.content, SettingsManager.getDelayTestUrl())
                    } else -1L
                    // awaitAll keeps the input order, so result i belongs to guids[i].
                    ServerBenchmarkResult(guid, -1L, if (delay > 0L) delay else -1L, -1.0)
                }
            }
        }.awaitAll()
    }
}
