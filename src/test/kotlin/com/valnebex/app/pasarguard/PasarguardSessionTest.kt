/*
 * Checks PasarguardManager's local state without a backend, as kept through MmkvManager and the
 * manager object. One test saves a session over a stored subscription and clears it, another
 * checks how reseller codes are trimmed and fall back to the default, and the last checks how
 * announcement seen marks grow.
 */
package com.valnebex.app.pasarguard

import com.valnebex.app.dto.entities.SubscriptionItem
import com.valnebex.app.handler.MmkvManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PasarguardSessionTest {

    @Test
    fun clearSessionSignsOutAndRemovesTheSubscription() {
        // The store starts empty here, so first() is the subscription just encoded, and its guid
        // is read back from the list.
        val guid = MmkvManager.encodeSubscription("", SubscriptionItem(remarks = "s", url = "http://127.0.0.1/sub/t"))
            .let { MmkvManager.decodeSubscriptions().first().guid }
        PasarguardManager.saveSession("09120000000", "tok", "user", "http://127.0.0.1/sub/tok", guid)
        assertTrue(PasarguardManager.isLoggedIn())

        PasarguardManager.clearSession()

        assertFalse(PasarguardManager.isLoggedIn())
        // After clearing, getSubGuid reads as "" rather than null.
        assertEquals("", PasarguardManager.getSubGuid())
        assertTrue(MmkvManager.decodeSubscriptions().isEmpty())
    }

    @Test
    fun blankResellerCodeFallsBackToDefault() {
        assertEquals(PasarguardManager.DEFAULT_RESELLER, PasarguardManager.getResellerCode())
        // Stored codes are trimmed, and a code that trims to nothing falls back to
        // DEFAULT_RESELLER.
        PasarguardManager.setResellerCode("  abc ")
        assertEquals("abc", PasarguardManager.getResellerCode())
        PasarguardManager.setResellerCode("   ")
        assertEquals(PasarguardManager.DEFAULT_RESELLER, PasarguardManager.getResellerCode())
    }

    @Test
    fun seenMarksKeepAHighWaterMarkAndASet() {
        PasarguardManager.markAnnouncementSeen(5)
        // The mark keeps the highest id, so 3 after 5 leaves 5; 4 counts as seen, being below 5,
        // while 7 does not.
        PasarguardManager.markAnnouncementSeen(3)
        assertEquals(5, PasarguardManager.getLastSeenAnnouncementId())
        assertTrue(PasarguardManager.isAnnouncementSeen(4))
        assertFalse(PasarguardManager.isAnnouncementSeen(7))

        // Marking a list raises the mark to its highest id, 7, and 6 then counts as seen.
        PasarguardManager.markAllAnnouncementsSeen(
            listOf(PasarguardManager.AnnouncementItem(7, "t", "c"), PasarguardManager.AnnouncementItem(6, "t", "c"))
        )
        assertEquals(7, PasarguardManager.getLastSeenAnnouncementId())
        assertTrue(PasarguardManager.isAnnouncementSeen(6))
    }
}
