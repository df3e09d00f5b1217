/*
 * Covers UpdateCheckerManager's version comparison and APK checks and drives UpdateDownloadService
 * under Robolectric. zip() writes real archives padded with a stored 10,100,000-byte entry, and
 * the valid-APK test shows a file needs that bulk as well as a manifest and classes.dex.
 * downloadThroughTheService starts the service from its recorded intent, waits for it to stop
 * itself, then checks the completed state, the released wake lock and the update notification.
 */
package com.valnebex.app.handler

import android.app.Notification
import android.app.NotificationManager
import com.valnebex.app.enums.NotificationChannelType
import com.valnebex.app.service.UpdateDownloadService
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager

@RunWith(RobolectricTestRunner::class)
class UpdateCheckerManagerTest {

    @Test
    fun versionsCompareNumericallyPartByPart() {
        // Parts compare as numbers, so 10 beats 9, and missing parts act as zero: 2.0 equals 2.0.0
        // and 1.2 is below 1.2.1.
        assertTrue(UpdateCheckerManager.compareVersions("1.10.0", "1.9") > 0)
        assertEquals(0, UpdateCheckerManager.compareVersions("2.0", "2.0.0"))
        assertTrue(UpdateCheckerManager.compareVersions("1.2", "1.2.1") < 0)
    }

    private fun zip(file: File, vararg entries: String) = ZipOutputStream(file.outputStream()).use { out ->
        entries.forEach { out.putNextEntry(ZipEntry(it)); out.closeEntry() }
        // A STORED entry needs its size and CRC set before its data is written, so crcOfZeros
        // gives the CRC of the same zero bytes written next.
        out.putNextEntry(ZipEntry("assets/pad.bin").apply { method = ZipEntry.STORED; size = 10_100_000; crc = crcOfZeros(10_100_000) })
        out.write(ByteArray(10_100_000))
        out.closeEntry()
    }

    private fun crcOfZeros(n: Int) = java.util.zip.CRC32().apply { update(ByteArray(n)) }.value

    @Test
    fun apkMustExistBeLargeAndHoldManifestAndDex() {
        val context = RuntimeEnvironment.getApplication()
        val dir = context.cacheDir
        // A missing file, a 1000-byte file and a large zip without classes.dex are rejected; only
        // the one holding both entries passes.
        assertFalse(UpdateCheckerManager.isApkValid(context, File(dir, "missing.apk")))
        val small = File(dir, "small.apk").apply { writeBytes(ByteArray(1000)) }
        assertFalse(UpdateCheckerManager.isApkValid(context, small))
        val noDex = File(dir, "nodex.apk").also { zip(it, "AndroidManifest.xml") }
        assertFalse(UpdateCheckerManager.isApkValid(context, noDex))
        val good = File(dir, "good.apk").also { zip(it, "AndroidManifest.xml", "classes.dex") }
        assertTrue(UpdateCheckerManager.isApkValid(context, good, expectedVersion = "9.9"))
    }

    /** Runs the download service to its end; the ready-to-install notification outlives it and the wake lock is let go. */
    private fun downloadThroughTheService(url: String) {
        val context = RuntimeEnvironment.getApplication()
        UpdateDownloadService.resetState()
        UpdateDownloadService.startDownload(context, url, "")
        // startDownload only records the intent; building the service from it and calling
        // startCommand runs the download.
        val controller = Robolectric.buildService(UpdateDownloadService::class.java, shadowOf(context).nextStartedService).create().startCommand(0, 1)
        // Polls up to 400 times at 50 ms, about 20 seconds, for the service to stop itself.
        repeat(400) { if (!shadowOf(controller.get()).isStoppedBySelf) Thread.sleep(50) }
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
        controller.destroy()
        assertTrue(UpdateDownloadService.downloadState.value.isCompleted)
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
        val notification = shadowOf(context.getSystemService(NotificationManager::class.java)).getNotification(NotificationChannelType.APP_UPDATE.notificationId)
        assertEquals("بروزرسانی رها گیگا آماده نصب است", notification?.extras?.getString(Notification.EXTRA_TITLE))
    }

    @Test
    fun downloadServiceTakesAnApkAlreadyThereOrAWholePartFile() {
        val context = RuntimeEnvironment.getApplication()
        val web = MockWebServer().apply { enqueue(MockResponse().setResponseCode(416).setBody("range not satisfiable")) }
        web.start()
        // A valid APK already sits at the update file path, so the service finishes without any
        // request, as requestCount 0 shows.
        val apk = UpdateCheckerManager.getUpdateApkFile(context).also { zip(it, "AndroidManifest.xml", "classes.dex") }
        downloadThroughTheService(web.url("/a.apk").toString())
        assertEquals(0, web.requestCount)

        // The part file already holds the whole APK: the range past its end gets 416.
        val size = apk.length()
        // Moved to the part file, the APK makes the service ask for the range after its full
        // length; the queued 416 answers that and the helper still expects a completed download.
        apk.renameTo(UpdateCheckerManager.getPartFile(context))
        downloadThroughTheService(web.url("/a.apk").toString())
        assertEquals("bytes=$size-", web.takeRequest().getHeader("Range"))
        web.shutdown()
    }
}
