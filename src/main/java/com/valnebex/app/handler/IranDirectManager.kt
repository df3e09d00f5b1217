package com.valnebex.app.handler

import android.content.Context
import android.content.pm.PackageManager
import com.valnebex.app.dto.UrlContentRequest
import com.valnebex.app.dto.entities.RulesetItem
import com.valnebex.app.util.HttpUtil
import com.valnebex.app.util.LogUtil
import com.valnebex.app.util.Utils
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * مدیریت حالت «دور زدن رله برای سایت‌ها و اپلیکیشن‌های ایرانی»
 * - دانلود خودکار geosite.dat و geoip.dat ایران
 * - ساخت قوانین مسیریابی مستقیم (بدون پروکسی) برای دامنه‌ها و IPهای ایرانی
 * - می‌تواند برای اپلیکیشن‌های ایرانی نصب‌شده، فقط Bypass (اتصال مستقیم) قرار دهد (Per‑App Proxy)
 */
object IranDirectManager {
    private const val IRAN_RULESET_ID = "iran_direct_sites_ips"
    private const val PREF_IRAN_APPS_BYPASS = "pref_iran_apps_bypass"
    private const val PREF_IRAN_AUTO_APPS_SET = "pref_iran_auto_apps_set"
    private const val FILEING_GEO_BASE = "https://files.example/apps/geo/"
    private const val IRAN_RULES_SOURCE = "Chocolate4U/Iran-v2ray-rules"

    /** پیشوندهای بسته‌هایی که متعلق به توسعه‌دهندگان ایرانی شمرده می‌شوند */
    private val iranPackagePrefixes = listOf(
        // بانکداری و مالی
        "ir.", "com.tosan.", "com.pmb.", "com.citydi.", "com.farsitel.",
        // خدمات داخلی
        "cab.snapp", "com.tap30", "com.divar", "com.digikala", "com.rubika",
        "com.aparat", "com.filimo", "com.namava", "com.telewebion",
        "com.torob", "com.basalam", "com.sheypoor", "com.sibche", "com.myket",
        // مخابرات و اینترنت
        "com.myirancell", "com.mci.", "com.parsonline", "com.shatel",
        // پرداخت و تسویه
        "com.sadad", "com.behpardakht", "com.saman", "com.pasargad",
        "com.tejarat", "com.mellat", "com.melli", "com.sepah",
        // مالی دیگر
        "com.refah", "com.keshavarzi", "com.maskan", "com.shahr",
        "com.wepod", "com.nobitex", "com.wallex", "com.zarrinpal",
        "com.shaparak", "com.gap", "com.igap", "com.soroush",
        // نقشه و ناوبری
        "org.rajman.neshan", "app.hamoon",
        "com.valnebex.", "com.fenjan.", "com.sampledev."
    )

    /** اپ‌هایی که هرگز ایرانی شمرده نمی‌شوند — همیشه tunnelled بمانند */
    private val excludedNonIranianPrefixes = listOf(
        "com.whatsapp", "org.telegram", "com.instagram",
        "com.google.", "com.android.", "com.miui.", "com.xiaomi.",
        "cn.wps.", "com.rhmsoft."
    )

    /** تشخیص اپلیکیشن ایرانی */
    private fun isIranianPackage(pkg: String): Boolean {
        // Matching is case-insensitive because both lists are lowercase.
        val p = pkg.lowercase()
        // exclusion list اول
        if (excludedNonIranianPrefixes.any { p.startsWith(it) }) return false
        // فقط پسوند .ir یا پیشوند شناخته‌شده
        if (p.endsWith(".ir")) return true
        return iranPackagePrefixes.any { p.startsWith(it) }
    }

    /** بررسی صحت وجود فایل‌های ژئو ایران */
    fun areIranGeoFilesPresent(context: Context): Boolean {
        val extDir = File(Utils.userAssetPath(context))
        val geositeFile = File(extDir, "geosite.dat")
        val geoipFile = File(extDir, "geoip.dat")
        // The size thresholds of 100000 and 50000 bytes reject truncated or placeholder files that
        // merely exist.
        return geositeFile.exists() && geositeFile.length() > 100_000 &&
                geoipFile.exists() && geoipFile.length() > 50_000
    }

    /** بررسی وضعیت مسیریابی مستقیم ایران در MMKV */
    fun isIranDirectRoutingEnabled(): Boolean {
        // A missing ruleset list counts as disabled rather than failing.
        val rulesets = MmkvManager.decodeRoutingRulesets() ?: emptyList()
        return rulesets.any { it.id == IRAN_RULESET_ID && it.enabled }
    }

    /** بررسی وضعیت دور زدن اپلیکیشن‌های ایرانی */
    fun isIranAppsBypassEnabled(): Boolean {
        return MmkvManager.decodeSettingsBool(PREF_IRAN_APPS_BYPASS, false)
    }

    /**
     * دانلود فایل‌های ژئو ایران (geosite و geoip).
     */
    suspend fun downloadIranGeoFiles(context: Context): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            // ذخیرهٔ مخزن در تنظیمات
            MmkvManager.encodeSettings("pref_geo_files_sources", IRAN_RULES_SOURCE)

            val extDir = File(Utils.userAssetPath(context))
            if (!extDir.exists()) extDir.mkdirs()
            val httpPort = SettingsManager.getHttpPort()
            val ports = if (httpPort > 0) listOf(0, httpPort) else listOf(0)

            val filesToDownload = listOf("geosite.dat", "geoip.dat")
            for (fileName in filesToDownload) {
                var success = false
                val fallbackUrls = listOf(
                    "$FILEING_GEO_BASE$fileName",
                    String.format("https://github.com/%s/releases/latest/download/", IRAN_RULES_SOURCE) + fileName
                )
                for (urlStr in fallbackUrls) {
                    val tmpFile = File(extDir, "${fileName}_temp")
                    // Port 0 is tried before the local HTTP port, so each URL gets a direct
                    // attempt and then one through the local port when that port is above zero.
                    for (port in ports) {
                        val req = UrlContentRequest(urlStr, 60_000, port)
                        // A download counts only if the temp file exceeds 10000 bytes; a smaller
                        // body is treated as failed and the next port or URL is tried.
                        if (HttpUtil.downloadToFile(req, tmpFile) && tmpFile.exists() && tmpFile.length() > 10000) {
                            val finalFile = File(extDir, fileName)
                            // The old file is removed before the rename, so a working file is
                            // replaced only after a new one has fully downloaded.
                            if (finalFile.exists()) finalFile.delete()
                            if (tmpFile.renameTo(finalFile)) {
                                success = true
                                break
                            }
                        }
                        // Leftover temp data from a failed attempt is removed so the next attempt
                        // starts from an empty file.
                        if (tmpFile.exists()) tmpFile.delete()
                    }
                    if (success) break
                }
                if (!success) {
                    // If either file fails, the method stops here, so geoip.dat is not attempted
                    // when geosite.dat fails.
                    return@withContext Result.failure(Exception("خطا در دانلود فایل $fileName"))
                }
            }
            Result.success(Unit)
        } catch (e: Exception) {
            LogUtil.e("com.valnebex.app", "Failed to download Iran geo files", e)
            Result.failure(e)
        }
    }

    /**
     * فعال‌سازی/غیرفعال‌سازی قانون مسیریابی مستقیم سایت‌های ایرانی (IP و دامنه) در MMKV
     */
    fun setIranDirectRouting(enabled: Boolean) {
        val current = MmkvManager.decodeRoutingRulesets()?.toMutableList() ?: mutableListOf()
        
        // ۱. حذف همیشگی قانون قبلی ایران از لیست
        current.removeAll { it.id == IRAN_RULESET_ID }

        // ۲. اگر کاربر گزینه را روشن کرده بود، یک قانون جدید با بالاترین اولویت اضافه می‌کنیم
        if (enabled) {
            // Besides geosite:ir, any host ending in .ir, such as shop.example.ir, also matches.
            val domainList = listOf("geosite:ir", "regexp:.*\\.ir\$")
            val ipList = listOf("geoip:ir")
            // Inserting at index 0 puts this rule ahead of all others, so Iranian domains and IPs
            // match direct before any other rule.
            current.add(0, RulesetItem(
                id = IRAN_RULESET_ID,
                name = "دایرکت سایت‌ها و IPهای ایرانی",
                outboundTag = "direct",
                domain = domainList,
                ip = ipList,
                enabled = true,
                locked = true
            ))
        }

        MmkvManager.encodeRoutingRulesets(current)
    }

    /**
     * دور زدن (Bypass) برنامه‌های ایرانی نصب‌شده
     */
    suspend fun setIranAppsBypass(context: Context, enabled: Boolean): Int = withContext(Dispatchers.IO) {
        val pm = context.packageManager
        val installedApps = pm.getInstalledApplications(PackageManager.GET_META_DATA)
        val selfPackage = context.packageName
        val iranPackages = installedApps
            .map { it.packageName }
            .filter { pkg -> pkg != selfPackage && isIranianPackage(pkg) }
            .toMutableSet()

        val currentSelected = MmkvManager.decodeSettingsStringSet("pref_per_app_proxy_set")?.toMutableSet() ?: mutableSetOf()
        val autoPrev = MmkvManager.decodeSettingsStringSet(PREF_IRAN_AUTO_APPS_SET) ?: emptySet()

        // حذف اپ‌های مستثنا (excluded) و منسوخ‌شده از set
        currentSelected.removeAll { pkg ->
            excludedNonIranianPrefixes.any { pkg.lowercase().startsWith(it) } ||
            (autoPrev.contains(pkg) && !iranPackages.contains(pkg))
        }

        if (enabled) {
            currentSelected.addAll(iranPackages)
            // The auto-added set is saved separately so a later disable or rerun can remove only
            // what this method added.
            MmkvManager.encodeSettings(PREF_IRAN_AUTO_APPS_SET, iranPackages)
            MmkvManager.encodeSettings("pref_per_app_proxy_set", currentSelected)
            MmkvManager.encodeSettings("pref_per_app_proxy", true)
            MmkvManager.encodeSettings("pref_bypass_apps", true)
            MmkvManager.encodeSettings(PREF_IRAN_APPS_BYPASS, true)
        } else {
            currentSelected.removeAll(iranPackages)
            // Removing autoPrev as well as iranPackages also clears entries detected earlier but
            // not found in this scan.
            currentSelected.removeAll(autoPrev)
            MmkvManager.encodeSettings(PREF_IRAN_AUTO_APPS_SET, mutableSetOf<String>())
            MmkvManager.encodeSettings("pref_per_app_proxy_set", currentSelected)
            MmkvManager.encodeSettings(PREF_IRAN_APPS_BYPASS, false)
            // Per-app mode is turned off only when nothing else is left selected, so user choices
            // keep it on.
            if (currentSelected.isEmpty()) {
                MmkvManager.encodeSettings("pref_per_app_proxy", false)
            }
        }
        
        // Returns the number of detected Iranian packages, whether enabling or disabling.
        iranPackages.size
    }
}
