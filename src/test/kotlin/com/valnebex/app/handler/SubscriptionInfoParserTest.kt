/*
 * Checks how SubscriptionInfoParser reads a usage header, a profile title and support and web
 * links into one info object, and its link helpers; parse() hands it a base64 decoder built on
 * java.util.Base64.
 */
package com.valnebex.app.handler

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class SubscriptionInfoParserTest {
    private fun parse(userInfo: String?, title: String? = null, support: String? = null, web: String? = null) =
        SubscriptionInfoParser.parse(userInfo, title, support, web, decodeBase64 = { String(java.util.Base64.getDecoder().decode(it)) })

    @Test
    fun usageHeaderIsParsedClampedAndExpireNormalised() {
        // Keys match regardless of case, 2.9e1 reads as 29, a negative total becomes 0, and empty
        // or key-less parts are skipped.
        val info = parse("Upload=10; download=2.9e1;; total=-5; expire=1700000000000; junk")!!
        assertEquals(10L, info.upload)
        assertEquals(29L, info.download)
        assertEquals(0L, info.total)
        // The 13-digit expire is divided by 1000, giving 1700000000.
        assertEquals(1_700_000_000L, info.expire)
    }

    @Test
    fun titlesAreDecodedAndLinksRestrictedToSafeSchemes() {
        // The base64: prefixed title is decoded; the tg link is kept and the javascript link
        // becomes null.
        val info = parse(null, title = "base64:" + java.util.Base64.getEncoder().encodeToString("عنوان".toByteArray()),
            support = "tg://resolve?domain=x", web = "javascript:alert(1)")!!
        assertEquals("عنوان", info.profileTitle)
        assertEquals("tg://resolve?domain=x", info.supportUrl)
        assertNull(info.webPageUrl)
        assertEquals("a b", parse(null, title = "a%20b")!!.profileTitle)
        assertNull(SubscriptionInfoParser.sanitizeLink("https:foo"))
    }

    @Test
    fun nothingUsableGivesNullAndWebPageFallsBackToTheSubscriptionUrl() {
        // Unknown keys, a blank title and an ftp link leave nothing usable, so parse returns null.
        assertNull(parse("a=b", title = "  ", support = "ftp://x"))
        val info = parse("total=1")!!
        // A missing web page URL takes the subscription URL; an existing one is kept.
        assertEquals("https://h.example/sub/x", SubscriptionInfoParser.withWebPageFallback(info, "https://h.example/sub/x").webPageUrl)
        assertEquals("https://w.example", SubscriptionInfoParser.withWebPageFallback(info.copy(webPageUrl = "https://w.example"), "https://h.example").webPageUrl)
    }

    @Test
    fun telegramLinksAreRecognisedByExactHost() {
        assertEquals(true, SubscriptionInfoParser.isTelegramLink("https://t.me/x"))
        assertEquals(false, SubscriptionInfoParser.isTelegramLink("https://a.t.me/x"))
    }
}
