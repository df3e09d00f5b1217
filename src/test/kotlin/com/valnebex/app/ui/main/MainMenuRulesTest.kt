/*
 * Checks the helpers behind the main menus without any UI: VlessFmt's link round trip,
 * parseBatchConfig, duplicateGuids, sortedByDelay and invalidGuids. A single profile is reused
 * throughout. It has an IPv6 host, a path with a query, and reserved characters in remarks,
 * publicKey and spiderX, so the round trip meets text that must be escaped.
 */
package com.valnebex.app.ui.main

import com.valnebex.app.dto.entities.ProfileItem
import com.valnebex.app.dto.entities.ServersCache
import com.valnebex.app.enums.EConfigType
import com.valnebex.app.fmt.VlessFmt
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules under the menus: share links, batch text, duplicates, sort order and invalid servers. */
@RunWith(RobolectricTestRunner::class)
class MainMenuRulesTest {
    private val p = ProfileItem(remarks = "DE #1 & co", server = "2001:db8::1", serverPort = "8443", password = "uu-id", method = "none",
        flow = "xtls-rprx-vision", network = "ws", host = "cdn.example", path = "/p?ed=2048", security = "reality", sni = "a.example",
        alpn = "h2,http/1.1", fingerPrint = "chrome", publicKey = "pb+k/=", shortId = "ab", spiderX = "/x y", addedTime = 1)

    @Test
    fun shareLinkReadsBackAsTheSameServer() {
        // The copy sets addedTime back to 1, which leaves it out of the comparison. Every other
        // field must come back unchanged from the link.
        assertEquals(p, VlessFmt.parse(VlessFmt.toUri(p))!!.copy(addedTime = 1))
    }

    @Test
    fun batchTextIsLinksOneALineOrOneWholeJsonConfig() {
        assertEquals(listOf("A", "B"), parseBatchConfig("vless://a@h1:1#A\n  no link\nvless://b@h2:2?type=ws#B\nvless://x").map { it.remarks })
        val json = """{"remarks":"Mine","outbounds":[{"protocol":"freedom"}]}"""
        val custom = parseBatchConfig(json).single()
        // A whole JSON config becomes one CUSTOM profile. It takes its remarks field as the name
        // and keeps the text unchanged.
        assertEquals(listOf(EConfigType.CUSTOM, "Mine", json), listOf(custom.configType, custom.remarks, custom.customConfig))
        // A JSON object without outbounds yields no config at all.
        assertEquals(0, parseBatchConfig("""{"log":{}}""").size)
    }

    @Test
    fun duplicatesIgnoreRemarksGroupAndTimeOnly() {
        // Index 1 differs from index 0 only in remarks, subscription and time, so it is the one
        // duplicate. Indices 2 and 3 change the port and the path, so they stay.
        val list = listOf(p, p.copy(remarks = "B", subscriptionId = "s2", addedTime = 2), p.copy(serverPort = "2"), p.copy(path = "/"))
        assertEquals(listOf("1"), duplicateGuids(list.mapIndexed { i, it -> ServersCache("$i", it) }))
    }

    @Test
    fun sortPutsFastestFirstThenUntestedThenFailedAndInvalidMeansFailed() {
        val list = listOf("fail", "none", "slow", "fast", "none2").map { ServersCache(it, p) }
        val delays = mapOf("fail" to -1L, "slow" to 300L, "fast" to 20L)
        // Tested servers come first by ascending delay (20 before 300). Untested ones follow in
        // their input order, and the -1 failure goes last.
        assertEquals(listOf("fast", "slow", "none", "none2", "fail"), sortedByDelay(list, delays).map { it.guid })
        // Only the -1 delay is invalid. Servers without a result are not.
        assertEquals(listOf("fail"), invalidGuids(list, delays))
    }
}
