/*
 * Unit-tests the plain decision rules behind smart connect, with no Android or network: the
 * account mode chosen from payment and subscription data, the candidate servers kept for a target,
 * location keys read from server remarks, and the order used to pick the best benchmark result.
 * servers() builds guid and ProfileItem pairs whose guids g0, g1, g2 follow argument order.
 */
package com.valnebex.app.handler

import com.valnebex.app.dto.entities.ProfileItem
import com.valnebex.app.handler.SmartConnectionManager.AccountConnectionMode.FREE
import com.valnebex.app.handler.SmartConnectionManager.AccountConnectionMode.MAIN
import com.valnebex.app.handler.SmartServerSelector.ServerBenchmarkResult
import com.valnebex.app.pasarguard.PasarguardManager.ActivePackageInfo
import com.valnebex.app.pasarguard.PasarguardManager.PaymentSummaryResponse
import com.valnebex.app.pasarguard.PasarguardManager.SubInfoResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class SmartRulesTest {
    private fun servers(vararg remarks: String) = remarks.mapIndexed { i, r -> "g$i" to ProfileItem(remarks = r) }

    @Test
    fun accountModeNeedsBalanceTrafficOrAnActiveSubscription() {
        val now = 1_000L
        assertEquals(MAIN, SmartConnectionManager.resolveAccountMode(PaymentSummaryResponse(walletBalance = 1), null, now))
        // A package with quota 0 counts as MAIN despite 9 bytes used, while quota 5 fully used (5
        // of 5) gives FREE.
        assertEquals(MAIN, SmartConnectionManager.resolveAccountMode(PaymentSummaryResponse(activePackage = ActivePackageInfo(trafficQuotaBytes = 0, usedTrafficBytes = 9)), null, now))
        assertEquals(FREE, SmartConnectionManager.resolveAccountMode(PaymentSummaryResponse(activePackage = ActivePackageInfo(trafficQuotaBytes = 5, usedTrafficBytes = 5)), null, now))
        // Status ACTIVE with expire 0 and 1 of 10 bytes used is MAIN, but active expiring exactly
        // at now is FREE.
        assertEquals(MAIN, SmartConnectionManager.resolveAccountMode(null, SubInfoResponse(status = "ACTIVE", expire = 0, dataLimit = 10, usedTraffic = 1), now))
        assertEquals(FREE, SmartConnectionManager.resolveAccountMode(null, SubInfoResponse(status = "active", expire = now), now))
        assertEquals(FREE, SmartConnectionManager.resolveAccountMode(null, SubInfoResponse(status = "limited"), now))
        assertEquals(FREE, SmartConnectionManager.resolveAccountMode(null, null, now))
    }

    @Test
    fun candidatesFollowTheTargetAndFallBackToAll() {
        val list = servers("🇩🇪 Frankfurt", "Server-NL", "Node 1")
        val all = listOf("g0", "g1", "g2")
        // auto keeps every server; a guid: target keeps only that guid, or all servers when the
        // guid is unknown.
        assertEquals(all, SmartConnectionManager.filterCandidatesForTarget(list, "auto"))
        assertEquals(listOf("g1"), SmartConnectionManager.filterCandidatesForTarget(list, "guid:g1"))
        assertEquals(all, SmartConnectionManager.filterCandidatesForTarget(list, "guid:gone"))
        // A location code keeps the servers matching it, here only g0, and falls back to all when
        // none match, as for jp.
        assertEquals(listOf("g0"), SmartConnectionManager.filterCandidatesForTarget(list, "de"))
        assertEquals(all, SmartConnectionManager.filterCandidatesForTarget(list, "jp"))
    }

    @Test
    fun locationsMatchKeywordsOrStandaloneCodesAndGroupWithOtherLast() {
        // NL inside server-NL 2 is found as a separate code; a plain name and a blank string fall
        // to other.
        assertEquals("nl", SmartServerSelector.extractLocation("server-NL 2").key)
        assertEquals("other", SmartServerSelector.extractLocation("Node").key)
        assertEquals("other", SmartServerSelector.extractLocation("  ").key)
        assertEquals("de", SmartServerSelector.extractLocation("Germany and France").key)

        // Groups come out as de, fr, other, and each keeps its servers in input order, so fr holds
        // g1 then g3.
        val groups = SmartServerSelector.groupServersByLocation(servers("x", "Paris 1", "Berlin", "Paris 2"))
        assertEquals(listOf("de", "fr", "other"), groups.map { it.key })
        assertEquals(listOf("g1", "g3"), groups[1].serverGuids)
    }

    @Test
    fun bestResultPrefersSpeedThenRealThenTcpDelay() {
        val r = { g: String, tcp: Long, real: Long, speed: Double -> ServerBenchmarkResult(g, tcp, real, speed) }
        assertEquals("b", SmartServerSelector.pickBestResult(listOf(r("a", 5, 10, 100.0), r("b", 50, 90, 300.0)))!!.guid)
        // Without speeds, a measured real delay beats a missing one (-1), so b wins despite its
        // slower TCP delay.
        assertEquals("b", SmartServerSelector.pickBestResult(listOf(r("a", 5, -1, -1.0), r("b", 50, 90, -1.0)))!!.guid)
        assertEquals("a", SmartServerSelector.pickBestResult(listOf(r("a", 5, -1, -1.0), r("b", 9, -1, -1.0)))!!.guid)
        // A result with every value at -1 is never chosen, so the list yields null.
        assertNull(SmartServerSelector.pickBestResult(listOf(r("a", -1, -1, -1.0))))
        assertNull(SmartServerSelector.getCachedWinner("never-stored", setOf("a")))
    }
}
