/*
 * Checks a remote JSON version file, downloads the matching APK and hands it to the system
 * installer. checkForUpdate fetches and parses the server response, compares its versionName with
 * the installed one through compareVersions and picks an ABI-specific download URL, returning both
 * in a CheckUpdateResult. downloadApk writes into a .part file next to the final APK file, resumes
 * with a Range request when bytes already exist, and promotes the part to the final file only
 * after isApkValid accepts it. triggerInstall is the last step and reads that same final file
 * unless another file is passed in.
 */
package com.valnebex.app.handler

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.PowerManager
import android.widget.Toast
import androidx.core.content.FileProvider
import com.google.gson.annotations.SerializedName
import com.valnebex.app.AngApplication
import com.valnebex.app.dto.CheckUpdateResult
import com.valnebex.app.dto.UrlContentRequest
import com.valnebex.app.util.HttpUtil
import com.valnebex.app.util.JsonUtil
import com.valnebex.app.util.LogUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.TimeUnit
import java.util.zip.ZipFile

/**
 * Holds no fields of its own beyond the URL constant; every call rebuilds paths from the Context,
 * so the .part and final files on disk are the only state shared between downloadApk,
 * isDownloadedApkReady and triggerInstall.
 */
object UpdateCheckerManager {

    val UPDATE_SERVER_URL = "https://updates.example/apps/version.json"

    /**
     * Gson mapping of the version file. The defaults mean a missing version_name becomes an empty
     * string, which checkForUpdate treats as no update rather than as an error.
     */
    data class ValneBexVersionResponse(
        @SerializedName("version_code") val versionCode: Int = 0,
        @SerializedName("version_name") val versionName: String = "",
        val title: String? = null,
        val changelog: String? = null,
        @SerializedName("download_url") val downloadUrl: String? = null,
        @SerializedName("download_url_arm64") val downloadUrlArm64: String? = null,
        @SerializedName("is_force") val isForce: Boolean = false
    )

    /**
     * Runs on the IO dispatcher and reports failures through the result instead of throwing: any
     * exception is caught and becomes hasUpdate false with the exception's message.
     */
    suspend fun checkForUpdate(
        includePreRelease: Boolean = false
    ): CheckUpdateResult = withContext(Dispatchers.IO) {
        try {
            // The first attempt is a plain fetch with an 8000 timeout value. Only a null or empty
            // body triggers the second attempt, which repeats the same URL with the HTTP port and
            // SOCKS credentials from SettingsManager.
            var rawContent = HttpUtil.getUrlContent(UrlContentRequest(UPDATE_SERVER_URL, 8000))
            if (rawContent.isNullOrEmpty()) {
                rawContent = HttpUtil.getUrlContent(
                    UrlContentRequest(
                        UPDATE_SERVER_URL,
                        8000,
                        SettingsManager.getHttpPort(),
                        SettingsManager.getSocksUsername(),
                        SettingsManager.getSocksPassword()
                    )
                )
            }

            // Only this path, where both attempts came back empty, reports a fixed error message.
            // Parse failures and blank versions below return hasUpdate false with no message.
            if (rawContent.isNullOrEmpty()) {
                return@withContext CheckUpdateResult(
                    hasUpdate = false,
                    errorMessage = "عدم دریافت اطلاعات از سرور"
                )
            }

            val serverInfo = JsonUtil.fromJsonSafe(rawContent, ValneBexVersionResponse::class.java) ?: return@withContext CheckUpdateResult(hasUpdate = false)
            val latestVersionStr = serverInfo.versionName.trim()
            
            if (latestVersionStr.isEmpty()) {
                return@withContext CheckUpdateResult(hasUpdate = false)
            }

            val app = AngApplication.application
            // versionName may be null, so orEmpty() turns it into an empty string. compareVersions
            // then reads the installed version as 0, so any server version with a non-zero numeric
            // part counts as newer.
            val currentVersionName = app.packageManager.getPackageInfo(app.packageName, 0).versionName.orEmpty()
            LogUtil.i("com.valnebex.app", "Checked ValneBex update: Server=$latestVersionStr, Current=$currentVersionName")

            // Compare version strings
            val isUpdateAvailable = compareVersions(latestVersionStr, currentVersionName) > 0

            if (isUpdateAvailable) {
                // Determine download URL based on ABI
                val primaryAbi = Build.SUPPORTED_ABIS.firstOrNull() ?: ""
                // Only the first, preferred ABI is examined. A device that lists arm64 in second
                // place still gets the generic URL.
                val isArm64 = primaryAbi.contains("arm64", ignoreCase = true)

                // The arm64 URL is chosen only when the device is arm64 and that field is
                // non-blank. Otherwise the generic URL is used, with a built-in APK address when
                // the server omits it. For example, an arm64 device whose download_url_arm64 is
                // blank falls through to download_url.
                val downloadUrl = when {
                    isArm64 && !serverInfo.downloadUrlArm64.isNullOrBlank() -> {
                        serverInfo.downloadUrlArm64
                    }
                    else -> {
                        serverInfo.downloadUrl ?: "https://updates.example/apps/ValneBex.apk"
                    }
                }

                // Built-in text replaces a missing changelog or title, so callers get non-null
                // values for both when hasUpdate is true.
                CheckUpdateResult(
                    hasUpdate = true,
                    latestVersion = latestVersionStr,
                    changelog = serverInfo.changelog ?: "• بهبود عملکرد و سرعت اتصال\n• رفع باگ‌های گزارش‌شده",
                    downloadUrl = downloadUrl,
                    title = serverInfo.title ?: "نسخه جدید رها گیگا منتشر شد",
                    isForce = serverInfo.isForce
                )
            } else {
                CheckUpdateResult(hasUpdate = false)
            }
        } catch (e: Exception) {
            LogUtil.e("com.valnebex.app", "checkForUpdate failed", e)
            CheckUpdateResult(
                hasUpdate = false,
                errorMessage = e.localizedMessage
            )
        }
    }

    /**
     * Compares dotted versions by number. Parts that do not parse as integers are dropped, and
     * missing trailing parts count as 0. Only the sign matters; the size is the difference at the
     * first part that differs. Examples: ("1.10", "1.9") gives 10 - 9 = 1, so the first is newer;
     * ("2.0", "2") gives 0; ("1.2-beta", "1.2") drops "2-beta" and compares [1] with [1, 2],
     * giving -2.
     */
    internal fun compareVersions(version1: String, version2: String): Int {
        val v1Parts = version1.split(".").mapNotNull { it.trim().toIntOrNull() }
        val v2Parts = version2.split(".").mapNotNull { it.trim().toIntOrNull() }
        
        val maxSize = maxOf(v1Parts.size, v2Parts.size)
        for (i in 0 until maxSize) {
            val v1 = if (i < v1Parts.size) v1Parts[i] else 0
            val v2 = if (i < v2Parts.size) v2Parts[i] else 0
            if (v1 != v2) {
                return v1 - v2
            }
        }
        return 0
    }

    /**
     * Falls back to the internal cache directory when external files storage is unavailable.
     * getPartFile applies the same rule, so both files normally share a directory, which lets
     * downloadApk promote the part file with a plain rename.
     */
    fun getUpdateApkFile(context: Context): File {
        val downloadDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: context.cacheDir
        return File(downloadDir, "ValneBex_update.apk")
    }

    fun getPartFile(context: Context): File {
        val downloadDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: context.cacheDir
        return File(downloadDir, "ValneBex_update.apk.part")
    }

    /**
     * مطمئن می‌شویم APK دانلود شده:
     * - واقعاً وجود دارد
     * - حجم منطقی دارد (حداقل 10MB)
     * - ZIP/APK معتبر است (حداقل ساختار DEX/Manifest)
     * - اگر PackageManager اطلاعات APK را بدهد، ورژن داخل APK با ورژن مورد انتظار برابر است
     */
    fun isApkValid(
        context: Context,
        apkFile: File,
        expectedVersion: String = ""
    ): Boolean {
        if (!apkFile.exists()) return false
        // اگر حجم کمتر از 10 مگابایت است، بعید است APK واقعی باشد
        if (apkFile.length() < 10_000_000L) return false

        // Opening the file as a ZipFile rejects truncated or corrupt archives through the caught
        // exception. The entry checks also require a manifest and a primary dex at the archive
        // root. The return inside use leaves isApkValid itself and still closes the zip.
        try {
            ZipFile(apkFile).use { zip ->
                val manifestEntry = zip.getEntry("AndroidManifest.xml")
                val dexEntry = zip.getEntry("classes.dex")
                if (manifestEntry == null || dexEntry == null) {
                    return false
                }
            }
        } catch (e: Exception) {
            return false
        }

        // The version must match only when a version is expected and the package manager can parse
        // the archive with a non-empty versionName. If parsing yields null, the file passes on the
        // size and zip checks alone.
        if (expectedVersion.isNotBlank()) {
            val pkgInfo = getPackageArchiveInfoSafe(context, apkFile)
            if (pkgInfo != null) {
                val candidate = pkgInfo.versionName.orEmpty().trim()
                if (candidate.isNotEmpty() && candidate != expectedVersion.trim()) {
                    return false
                }
            }
        }

        return true
    }

    /**
     * API 33 added the PackageInfoFlags overload, so older releases use the deprecated int-flags
     * form. Any exception becomes null, which isApkValid treats as an unknown version rather than
     * an invalid file.
     */
    private fun getPackageArchiveInfoSafe(
        context: Context,
        apkFile: File
    ): PackageInfo? {
        return try {
            if (Build.VERSION.SDK_INT >= 33) {
                context.packageManager.getPackageArchiveInfo(
                    apkFile.absolutePath,
                    PackageManager.PackageInfoFlags.of(0)
                )
            } else {
                @Suppress("DEPRECATION")
                context.packageManager.getPackageArchiveInfo(apkFile.absolutePath, 0)
            }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * چک می‌کند آیا همین الآن یک APK آماده نصب داریم (برای همان ورژن جدید)
     */
    fun isDownloadedApkReady(
        context: Context,
        expectedVersion: String
    ): Boolean {
        // Looks only at the final APK path. A finished .part file does not count as ready until
        // downloadApk has renamed it.
        val apkFile = getUpdateApkFile(context)
        return isApkValid(context, apkFile, expectedVersion)
    }

    /**
     * پشتیبانی از Resume:
     * - در صورت دانلود ناقص، به همان فایل .part ادامه می‌دهد (Range download)
     * - فایل .apk نهایی فقط در صورت معتبر بودن نگه داشته می‌شود
     */
    suspend fun downloadApk(
        context: Context,
        downloadUrl: String,
        targetVersion: String = "",
        onProgress: (Float) -> Unit
    ): Result<File> = withContext(Dispatchers.IO) {

        val targetFile = getUpdateApkFile(context)
        val partFile = getPartFile(context)

        // اگر پیش‌تر کامل دانلود و ولید شده، مستقیم برگردان
        if (isApkValid(context, targetFile, targetVersion)) {
            LogUtil.i("com.valnebex.app", "APK already downloaded and valid: ${targetFile.name}")
            // Every progress callback switches to the main dispatcher, so onProgress can touch UI
            // directly.
            withContext(Dispatchers.Main) { onProgress(1.0f) }
            return@withContext Result.success(targetFile)
        }

        // WakeLock برای جلوگیری از خواب دستگاه
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as? PowerManager
        val wakeLock: PowerManager.WakeLock? = powerManager?.newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK,
            "ValneBex:UpdateDownloadWakeLock"
        )?.apply {
            // The lock is not reference counted, so the single release in the finally block drops
            // it fully. The 25-minute timeout releases it by itself if the download runs longer. A
            // failed acquire is only logged, and the download continues without the lock.
            setReferenceCounted(false)
            try {
                acquire(25 * 60 * 1000L)
            } catch (e: Exception) {
                LogUtil.e("com.valnebex.app", "Failed to acquire wake lock", e)
            }
        }

        try {
            val client = OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(180, TimeUnit.SECONDS)
                .followRedirects(true)
                .build()

            // اگر .part وجود داشت، با Range ادامه می‌دهیم
            var resumeFrom = 0L
            // The part file's length becomes the resume offset. The bytes already on disk are
            // assumed to be a prefix of this URL's content.
            if (partFile.exists()) {
                resumeFrom = partFile.length()
            }

            // ساخت درخواست (با Range در صورت وجود بخش دانلودشده)
            val requestBuilder = Request.Builder().url(downloadUrl)
            if (resumeFrom > 0L) {
                requestBuilder.header("Range", "bytes=$resumeFrom-")
            }

            val response = client.newCall(requestBuilder.build()).execute()
            // 206 means the server honoured the Range header, so data is appended from resumeFrom.
            // 200 means the whole file was sent, which is handled by restarting from zero.
            val isPartial = response.code == 206
            val isOk = response.code == 200
            // 416: بازه از انتهای فایل .part شروع می‌شود، یعنی .part کل فایل را دارد
            if (response.code == 416 && resumeFrom > 0L && partFile.renameTo(targetFile) &&
                isApkValid(context, targetFile, targetVersion)
            ) {
                response.close()
                withContext(Dispatchers.Main) { onProgress(1.0f) }
                return@withContext Result.success(targetFile)
            }

            // Any other status ends here as a failure. This includes a 416 that did not produce a
            // valid file above.
            if (!isPartial && !isOk) {
                response.close()
                return@withContext Result.failure(
                    Exception("خطا در دانلود فایل: کد ${response.code}")
                )
            }

            val body = response.body ?: return@withContext Result.failure(Exception("بدنه پاسخ سرور خالی است"))

            // گرفتن حجم کامل فایل
            val totalLength = if (isPartial) {
                val contentRange = response.header("Content-Range")
                contentRange?.substringAfterLast('/')?.toLongOrNull() ?: (body.contentLength() + resumeFrom)
            } else {
                resumeFrom = 0L
                // اگر سرور Range ندهد و بخواهد از اول دانلود کند، فایل .part قدیمی را پاک می‌کنیم
                if (partFile.exists()) partFile.delete()
                body.contentLength()
            }

            // Appending only for a 206 with a non-zero offset keeps the part file consistent with
            // resumeFrom: a 200 truncates the file, just as resumeFrom was reset to zero.
            val append = isPartial && resumeFrom > 0L

            val partOutput = FileOutputStream(partFile, append)
            body.byteStream().use { input ->
                partOutput.use { output ->
                    val buffer = ByteArray(64 * 1024)
                    // Counting starts at resumeFrom so progress covers the whole file, not just
                    // this response. For example, resuming at 10 MB of 20 MB starts at 0.5.
                    var bytesReadTotal = resumeFrom
                    var read: Int
                    var lastUiUpdateAt = 0L

                    while (input.read(buffer).also { read = it } != -1) {
                        output.write(buffer, 0, read)
                        bytesReadTotal += read

                        // به‌روزرسانی UI حداکثر هر 250 میلی‌ثانیه
                        val now = System.currentTimeMillis()
                        // Updates are limited to one per 250 ms and skipped entirely when the
                        // total is unknown. coerceIn caps the fraction at 1 if the server sends
                        // more than it advertised.
                        if (now - lastUiUpdateAt > 250 && totalLength > 0L) {
                            lastUiUpdateAt = now
                            val progress = (bytesReadTotal.toFloat() / totalLength.toFloat()).coerceIn(0f, 1f)
                            withContext(Dispatchers.Main) {
                                onProgress(progress)
                            }
                        }
                    }
                    output.flush()
                }
            }

            if (targetFile.exists()) {
                // اگر فایل قبلی مانده، اول حذفش کن
                targetFile.delete()
            }

            // اینجا فقط rename ساده روی همان فایل دیسک‌محلی را انجام می‌دهیم
            if (!partFile.renameTo(targetFile)) {
                // اگر rename نشد (مثلاً روی storage خاص)، با کپی fallback می‌کنیم
                partFile.copyTo(targetFile, overwrite = true)
                partFile.delete()
            }

            // Validation runs on the promoted file. By now the part has already been moved, so
            // after a failure and delete, the next call downloads from byte 0.
            if (isApkValid(context, targetFile, targetVersion)) {
                withContext(Dispatchers.Main) { onProgress(1.0f) }
                Result.success(targetFile)
            } else {
                // در صورت مشکوک بودن، فایل نهایی را حذف کن
                targetFile.delete()
                Result.failure(Exception("فایل دانلود شده ناقص یا مخدوش است"))
            }
        } catch (e: Exception) {
            LogUtil.e("com.valnebex.app", "downloadApk failed", e)
            // در خطا، .part را نگه می‌داریم تا در Resume ادامه داده شود
            Result.failure(e)
        } finally {
            // Releasing in finally drops the wake lock on success, failure and cancellation alike.
            // isHeld skips the release when the timeout has already freed the lock.
            try {
                if (wakeLock != null && wakeLock.isHeld) {
                    wakeLock.release()
                }
            } catch (_: Exception) {}
        }
    }

    /**
     * Checks only existence and size, not isApkValid, before handing the file to the installer.
     * The 10,000,000-byte threshold matches the one in isApkValid.
     */
    fun triggerInstall(context: Context, apkFile: File? = null) {
        val file = apkFile ?: getUpdateApkFile(context)
        if (!file.exists() || file.length() < 10_000_000L) {
            Toast.makeText(
                context,
                "فایل نصبی موجود نیست، لطفاً مجدداً دانلود نمایید.",
                Toast.LENGTH_SHORT
            ).show()
            return
        }

        // On Android 8.0+ check if we have permission to install unknown apps
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android 8.0, installing needs the user-granted unknown-sources permission.
            // Without it, the method opens that settings page for this package and returns without
            // installing, so triggerInstall has to be called again afterwards.
            val canInstall = context.packageManager.canRequestPackageInstalls()
            if (!canInstall) {
                Toast.makeText(
                    context,
                    "لطفاً جهت نصب بروزرسانی، مجوز نصب برنامه‌های ناشناخته را فعال کنید",
                    Toast.LENGTH_LONG
                ).show()
                
                // Open installation permission settings
                try {
                    val settingsIntent = Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).apply {
                        data = Uri.parse("package:${context.packageName}")
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                    context.startActivity(settingsIntent)
                } catch (e: Exception) {
                    LogUtil.e("com.valnebex.app", "Failed to open install settings", e)
                }
                return
            }
        }

        // The content URI below comes from FileProvider. The authority string must match a
        // provider declared for this app, or getUriForFile throws.
        file.setReadable(true, false)

        // استفاده از FileProvider
        val uri = FileProvider.getUriForFile(
            context,
            "com.valnebex.app.cache",
            file
        )

        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(
                uri,
                "application/vnd.android.package-archive"
            )
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }

        // Read access is granted ahead of time to these installer packages, and then to every
        // activity that resolves the intent, in addition to the grant flag on the intent. Failures
        // for packages that are not present are ignored.
        val packageInstallers = listOf(
            "com.google.android.packageinstaller", // Google
            "com.android.packageinstaller", // AOSP / Generic Android
            "com.miui.packageinstaller", // Xiaomi MIUI
            "com.samsung.android.packageinstaller" // Samsung
        )

        for (pkg in packageInstallers) {
            try {
                context.grantUriPermission(
                    pkg,
                    uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION
                )
            } catch (_: Exception) {
                // ignore if package not installed
            }
        }

        try {
            val resInfoList = context.packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
            for (resolveInfo in resInfoList) {
                val packageName = resolveInfo.activityInfo.packageName
                context.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
        } catch (_: Exception) {
            // ignore
        }

        // NEW_TASK is set on the intent because the context may not be an Activity. A launch
        // failure is logged and shown as a toast rather than thrown.
        try {
            context.startActivity(intent)
        } catch (e: Exception) {
            LogUtil.e("com.valnebex.app", "Failed to launch package installer", e)
            Toast.makeText(context, "خطا در اجرای برنامه نصب: ${e.localizedMessage}", Toast.LENGTH_LONG).show()
        }
    }
}
