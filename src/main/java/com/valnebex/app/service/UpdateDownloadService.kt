/*
 * Downloads an update APK in a foreground service, resuming from a partial file when one exists,
 * and publishes progress through a process-wide StateFlow and an ongoing notification. Callers go
 * through startDownload, which starts the service; onStartCommand then shows the foreground
 * notification, takes a wake lock and launches runDownload on an IO coroutine. runDownload either
 * reuses a valid APK already on disk or streams the HTTP body into the part file, renames it to
 * the APK and validates it. Success posts a ready-to-install notification and launches the install
 * on the main thread; failure posts an error notification. In both cases the service then releases
 * the wake lock, detaches the notification and stops itself.
 */
package com.valnebex.app.service

import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import com.valnebex.app.R
import com.valnebex.app.enums.NotificationChannelType
import com.valnebex.app.handler.UpdateCheckerManager
import com.valnebex.app.helper.NotificationHelper
import com.valnebex.app.ui.main.MainActivity
import com.valnebex.app.util.LogUtil
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request

class UpdateDownloadService : Service() {

    companion object {
        private const val EXTRA_DOWNLOAD_URL = "extra_download_url"
        private const val EXTRA_TARGET_VERSION = "extra_target_version"

        /**
         * Lives in the companion, so the state outlives any one service instance and observers can
         * read the last outcome after the service has stopped; only resetState and runDownload's
         * success and error paths write it.
         */
        private val _downloadState = MutableStateFlow(DownloadUiState())
        val downloadState: StateFlow<DownloadUiState> = _downloadState.asStateFlow()

        /**
         * On API 26 and above the service must call startForeground soon after
         * startForegroundService; onStartCommand does this before any download work for every
         * intent that carries a URL.
         */
        fun startDownload(context: Context, downloadUrl: String, targetVersion: String) {
            val intent = Intent(context, UpdateDownloadService::class.java).apply {
                putExtra(EXTRA_DOWNLOAD_URL, downloadUrl)
                putExtra(EXTRA_TARGET_VERSION, targetVersion)
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
        }

        /**
         * Puts the flow back to the idle default so a finished or failed result is not shown
         * again; it does not touch a running job.
         */
        fun resetState() {
            _downloadState.value = DownloadUiState()
        }
    }

    /**
     * SupervisorJob keeps a failing child from cancelling its siblings, so the main-thread install
     * coroutine launched on success is not tied to the download job's fate.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Set only by onStartCommand and used to ignore repeated start requests while a download runs;
     * onDestroy cancels it.
     */
    private var downloadJob: Job? = null
    private var wakeLock: PowerManager.WakeLock? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val downloadUrl = intent?.getStringExtra(EXTRA_DOWNLOAD_URL)
        val targetVersion = intent?.getStringExtra(EXTRA_TARGET_VERSION) ?: ""

        // A START_STICKY restart by the system redelivers a null intent, so this check also ends
        // such restarts instead of downloading with no URL.
        if (downloadUrl.isNullOrBlank()) {
            stopSelf()
            return START_NOT_STICKY
        }

        // Prevent overlapping downloads
        if (downloadJob?.isActive == true) {
            // A second request while a download is active is ignored, including any different URL
            // or version it carries.
            return START_STICKY
        }

        // Run as a foreground service while downloading
        startForegroundNotification()
        
        // Always start with a fresh WakeLock for this session
        acquireWakeLock()

        // The job is launched after startForeground and the wake lock, so the notification and
        // lock are in place before any network work begins.
        downloadJob = serviceScope.launch {
            runDownload(downloadUrl, targetVersion)
        }

        return START_STICKY
    }

    private fun acquireWakeLock() {
        try {
            val powerManager = getSystemService(POWER_SERVICE) as? PowerManager
            wakeLock = powerManager?.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK,
                "ValneBex:UpdateDownloadServiceLock"
            )?.apply {
                // Not reference counted, so a single release in releaseWakeLock frees it no matter
                // how often acquire ran.
                setReferenceCounted(false)
                // The timeout releases the lock on its own after 30 minutes (1,800,000 ms), even
                // if the download is still running.
                acquire(30 * 60 * 1000L) // 30 minutes timeout
            }
        } catch (e: Exception) {
            LogUtil.e("com.valnebex.app", "Failed to acquire wake lock in service", e)
        }
    }

    /**
     * Called from both runDownload's finally block and onDestroy; the isHeld check and cleared
     * field make the second call a no-op.
     */
    private fun releaseWakeLock() {
        try {
            if (wakeLock?.isHeld == true) {
                wakeLock?.release()
            }
        } catch (_: Exception) {}
        wakeLock = null
    }

    /**
     * The progress bar starts at 0 of 100; updateProgressNotification later replaces this
     * notification under the same id.
     */
    private fun startForegroundNotification() {
        val type = NotificationChannelType.APP_UPDATE
        NotificationHelper.ensureNotificationChannel(this, type.channelId, type.channelNameRes, NotificationManager.IMPORTANCE_LOW)

        val builder = NotificationCompat.Builder(this, type.channelId)
            .setSmallIcon(R.drawable.ic_stat_name)
            .setContentTitle("دانلود بروزرسانی رها گیگا")
            .setContentText("در حال دریافت فایل بروزرسانی...")
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setProgress(100, 0, false)
            .setPriority(NotificationCompat.PRIORITY_LOW)

        startForeground(type.notificationId, builder.build())
    }

    /**
     * Example: progress 0.4567 with 47,185,920 of 104,857,600 bytes gives percent 45 and sizes 45
     * / 100 MB, because the MB values use integer division and drop the remainder.
     */
    private fun updateProgressNotification(progress: Float, downloaded: Long, total: Long) {
        val type = NotificationChannelType.APP_UPDATE
        // With an unknown total, progress stays 0f, so the bar is shown as indeterminate and the
        // text reports only the megabytes received.
        val percent = (progress * 100).toInt()
        val downloadedMB = downloaded / (1024 * 1024)
        val totalMB = total / (1024 * 1024)
        
        val textLine = if (total > 0L) {
            "$percent% ($downloadedMB / $totalMB MB)"
        } else {
            "$downloadedMB MB دانلود شد"
        }

        val builder = NotificationCompat.Builder(this, type.channelId)
            .setSmallIcon(R.drawable.ic_stat_name)
            .setContentTitle("دانلود بروزرسانی رها گیگا")
            .setContentText(textLine)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setProgress(100, percent, total <= 0L)
            .setPriority(NotificationCompat.PRIORITY_LOW)

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.notify(type.notificationId, builder.build())
    }

    /**
     * One snapshot of the download for observers: idle by default, isDownloading with progress
     * while streaming, isCompleted with progress 1 on success, or error with a message on failure.
     */
    data class DownloadUiState(
        val isDownloading: Boolean = false,
        val progress: Float = 0f,
        val bytesDownloaded: Long = 0L,
        val totalBytes: Long = 0L,
        val isCompleted: Boolean = false,
        val error: String? = null
    )

    /**
     * Runs on the IO dispatcher and blocks on the network call and stream reads. Its finally block
     * always stops the service, including on the early returns taken for an already valid APK or a
     * 416 answer.
     */
    private suspend fun runDownload(downloadUrl: String, targetVersion: String) {
        _downloadState.value = DownloadUiState(isDownloading = true)

        val apkFile = UpdateCheckerManager.getUpdateApkFile(this)
        val partFile = UpdateCheckerManager.getPartFile(this)

        try {
            // Verify existing APK
            if (UpdateCheckerManager.isApkValid(this, apkFile, targetVersion)) {
                LogUtil.i("com.valnebex.app", "APK already complete and valid before download")
                onDownloadSuccess(apkFile)
                return
            }

            val client = OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(180, TimeUnit.SECONDS)
                .followRedirects(true)
                .build()

            // The part file's current length is the resume offset; for example, 1,000 bytes
            // already on disk gives the header "bytes=1000-".
            var downloadedBytes = if (partFile.exists()) partFile.length() else 0L

            val requestBuilder = Request.Builder().url(downloadUrl)
            if (downloadedBytes > 0L) {
                requestBuilder.header("Range", "bytes=$downloadedBytes-")
            }

            val response = client.newCall(requestBuilder.build()).execute()
            // Only 206 and 200 are accepted. A 416 answers a range that starts at the part file's
            // end: the part already holds the whole file, so it becomes the APK when it checks out;
            // else it is moved out of the way and the next start downloads from byte 0. Any other
            // code ends in the error path.
            val isResumable = response.code == 206
            // A 200 means the server sent the whole file, even if a Range header was sent, so the
            // else branch below discards the part file and restarts the count at 0.
            val isStartingFresh = response.code == 200
            if (response.code == 416 && downloadedBytes > 0L && partFile.renameTo(apkFile) &&
                UpdateCheckerManager.isApkValid(this, apkFile, targetVersion)
            ) {
                response.close()
                onDownloadSuccess(apkFile)
                return
            }

            if (!isResumable && !isStartingFresh) {
                response.close()
                throw Exception("پاسخ ناموفق از سرور: کد ${response.code}")
            }

            val body = response.body ?: throw Exception("بدنه فایل دریافتی خالی است")
            // For a 206, "Content-Range: bytes 1000-4999/5000" gives 5000. Without a usable header
            // the total is the offset plus the body length, for example 1000 + 4000 = 5000.
            var totalBytes = if (isResumable) {
                val contentRange = response.header("Content-Range")
                contentRange?.substringAfterLast('/')?.toLongOrNull() ?: (downloadedBytes + body.contentLength())
            } else {
                downloadedBytes = 0L
                if (partFile.exists()) partFile.delete()
                // OkHttp reports -1 when the length is unknown, which leaves progress at 0 and the
                // notification bar indeterminate.
                body.contentLength()
            }

            // Appending is used only when the server honoured the range and bytes already exist;
            // otherwise the stream truncates the part file and writes from byte 0.
            val appendMode = isResumable && downloadedBytes > 0L
            val fos = FileOutputStream(partFile, appendMode)
            val buffer = ByteArray(65536)
            var bytesRead: Int
            var lastUiUpdateTime = 0L

            body.byteStream().use { input ->
                fos.use { output ->
                    while (input.read(buffer).also { bytesRead = it } != -1) {
                        output.write(buffer, 0, bytesRead)
                        downloadedBytes += bytesRead

                        // The first chunk always passes the check because lastUiUpdateTime starts
                        // at 0; later updates wait until more than 300 ms have passed. Chunks read
                        // inside that window are not reported, so the success state below is what
                        // sets progress to 1.
                        val nowTime = System.currentTimeMillis()
                        // Throttle UI updates to every 300ms
                        if (nowTime - lastUiUpdateTime > 300) {
                            lastUiUpdateTime = nowTime
                            // coerceIn keeps the value within 0 to 1 when more bytes arrive than
                            // the reported total.
                            val progress = if (totalBytes > 0L) {
                                (downloadedBytes.toFloat() / totalBytes.toFloat()).coerceIn(0f, 1f)
                            } else 0f

                            _downloadState.value = DownloadUiState(
                                isDownloading = true,
                                progress = progress,
                                bytesDownloaded = downloadedBytes,
                                totalBytes = totalBytes
                            )
                            updateProgressNotification(progress, downloadedBytes, totalBytes)
                        }
                    }
                    output.flush()
                }
            }

            // Move part file to final APK
            if (apkFile.exists()) apkFile.delete()
            // When renameTo returns false, the bytes are copied instead and the part file is
            // removed, so no stale part is resumed on a later start.
            if (!partFile.renameTo(apkFile)) {
                partFile.copyTo(apkFile, overwrite = true)
                partFile.delete()
            }

            // A file that fails validation is deleted. With the part file gone too, the next
            // attempt downloads from byte 0.
            if (UpdateCheckerManager.isApkValid(this, apkFile, targetVersion)) {
                onDownloadSuccess(apkFile)
            } else {
                apkFile.delete()
                throw Exception("فایل دانلود شده ناقص یا نامعتبر است.")
            }

        } catch (e: Exception) {
            LogUtil.e("com.valnebex.app", "UpdateDownloadService error", e)
            // This replaces any in-progress state, so observers see isDownloading false together
            // with the message, which can be null.
            _downloadState.value = DownloadUiState(error = e.localizedMessage)
            showErrorNotification(e.localizedMessage ?: "خطا در دانلود بروزرسانی")
        } finally {
            // stopSelf does not cancel the main-thread install coroutine already launched.
            // onDestroy, however, cancels the scope's download job only, not the install.
            // Detaching first keeps the ready-to-install or error notification, which shares the
            // foreground notification's id, when the service stops.
            releaseWakeLock()
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_DETACH)
            stopSelf()
        }
    }

    /**
     * Called from inside runDownload's try block, so the finally block still releases the wake
     * lock and stops the service after this returns.
     */
    private fun onDownloadSuccess(apkFile: File) {
        _downloadState.value = DownloadUiState(isCompleted = true, progress = 1.0f)
        showCompletedNotification(apkFile)
        // Trigger the install on the main thread
        serviceScope.launch(Dispatchers.Main) {
            // applicationContext is passed rather than the service, because the service may
            // already be destroyed when this coroutine runs.
            UpdateCheckerManager.triggerInstall(applicationContext, apkFile)
        }
    }

    private fun showCompletedNotification(apkFile: File) {
        val type = NotificationChannelType.APP_UPDATE
        
        // Intent that opens MainActivity with the install extra set
        val intent = Intent(this, MainActivity::class.java).apply {
            action = Intent.ACTION_MAIN
            addCategory(Intent.CATEGORY_LAUNCHER)
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra(MainActivity.EXTRA_INSTALL_DOWNLOADED_APK, true)
        }
        
        // The request code equals the notification id, and FLAG_UPDATE_CURRENT updates the extras
        // of an existing matching PendingIntent rather than creating a second one.
        val pendingIntent = PendingIntent.getActivity(
            this,
            type.notificationId,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Uses the same notification id as the progress notification, so it replaces that
        // notification in place. Auto-cancel removes it once it is tapped.
        val builder = NotificationCompat.Builder(this, type.channelId)
            .setSmallIcon(R.drawable.ic_stat_name)
            .setContentTitle("بروزرسانی رها گیگا آماده نصب است")
            .setContentText("دانلود به پایان رسید. برای نصب نسخه جدید ضربه بزنید.")
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .setOngoing(false)
            .setPriority(NotificationCompat.PRIORITY_HIGH)

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.notify(type.notificationId, builder.build())
    }

    private fun showErrorNotification(errorMsg: String) {
        val type = NotificationChannelType.APP_UPDATE
        // Shares the notification id as well, so an error replaces the progress notification
        // instead of appearing beside it.
        val builder = NotificationCompat.Builder(this, type.channelId)
            .setSmallIcon(R.drawable.ic_stat_name)
            .setContentTitle("خطا در دانلود بروزرسانی")
            .setContentText(errorMsg)
            .setAutoCancel(true)
            .setOngoing(false)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.notify(type.notificationId, builder.build())
    }

    override fun onDestroy() {
        // Cancelling the job does not interrupt a blocking read already in progress; the job ends
        // when that call returns or fails.
        downloadJob?.cancel()
        releaseWakeLock()
        super.onDestroy()
    }
}
