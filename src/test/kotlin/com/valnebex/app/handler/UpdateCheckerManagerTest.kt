package com.valnebex.app.handler

import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class UpdateCheckerManagerTest {

    @Test
    fun versionsCompareNumericallyPartByPart() {
        assertTrue(UpdateCheckerManager.compareVersions("1.10.0", "1.9") > 0)
        assertEquals(0, UpdateCheckerManager.compareVersions("2.0", "2.0.0"))
        assertTrue(UpdateCheckerManager.compareVersions("1.2", "1.2.1") < 0)
    }

    private fun zip(file: File, vararg entries: String) = ZipOutputStream(file.outputStream()).use { out ->
        entries.forEach { out.putNextEntry(ZipEntry(it)); out.closeEntry() }
        out.putNextEntry(ZipEntry("assets/pad.bin").apply { method = ZipEntry.STORED; size = 10_100_000; crc = crcOfZeros(10_100_000) })
        out.write(ByteArray(10_100_000))
        out.closeEntry()
    }

    private fun crcOfZeros(n: Int) = java.util.zip.CRC32().apply { update(ByteArray(n)) }.value

    @Test
    fun apkMustExistBeLargeAndHoldManifestAndDex() {
        val context = RuntimeEnvironment.getApplication()
        val dir = context.cacheDir
        assertFalse(UpdateCheckerManager.isApkValid(context, File(dir, "missing.apk")))
        val small = File(dir, "small.apk").apply { writeBytes(ByteArray(1000)) }
        assertFalse(UpdateCheckerManager.isApkValid(context, small))
        val noDex = File(dir, "nodex.apk").also { zip(it, "AndroidManifest.xml") }
        assertFalse(UpdateCheckerManager.isApkValid(context, noDex))
        val good = File(dir, "good.apk").also { zip(it, "AndroidManifest.xml", "classes.dex") }
        assertTrue(UpdateCheckerManager.isApkValid(context, good, expectedVersion = "9.9"))
    }
}
