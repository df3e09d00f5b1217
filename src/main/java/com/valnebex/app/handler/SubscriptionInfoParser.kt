package com.valnebex.app.handler

import com.valnebex.app.dto.entities.SubscriptionUsageInfo
import com.valnebex.app.util.Utils
import java.net.URI
import java.net.URLDecoder
import java.util.Locale
import kotlin.math.abs

/**
 * Pure, Android-free parser for the `subscription-userinfo` response header plus the
 * `Profile-Title` / `support-url` / `profile-web-page-url` headers.
 *
 * All untrusted header values are sanitized here: titles are capped in length
 * (base64 titles decoded), and support / web-page links are restricted to a small safe
 * scheme allow-list.
 */
object SubscriptionInfoParser {

    private const val BASE64_PREFIX = "base64:"
    private const val MAX_TITLE_LENGTH = 100
    private const val MAX_URL_LENGTH = 2048

    // Links from the response header / subscription config are only accepted when their scheme
    // is allow-listed. `tg` is the Telegram deep-link scheme.
    private val SAFE_SCHEMES = setOf("http", "https", "tg")

    private val TELEGRAM_HOSTS = setOf("t.me", "telegram.me", "telegram.dog", "telegram.org")

    // Unix timestamps in seconds are < 1e11 until the year 5138; an `expire` above this
    // threshold is treated as epoch-milliseconds and divided by 1000.
    private const val MILLIS_THRESHOLD = 100_000_000_000L

    /**
     * @param userInfo raw `subscription-userinfo` response header value.
     * @param profileTitle raw `Profile-Title` header value, possibly base64-encoded.
     * @param supportUrl raw `support-url` header value.
     * @param webPageUrl raw `profile-web-page-url` header value.
     * @param decodeBase64 base64 decoder for `base64:` titles, [Utils.decode] by default.
     * @return parsed info, or null when there is nothing usable (no usage fields and no
     *   title and no valid support/web-page links).
     */
    fun parse(
        userInfo: String?,
        profileTitle: String?,
        supportUrl: String?,
        webPageUrl: String?,
        decodeBase64: (String) -> String = { Utils.decode(it) },
    ): SubscriptionUsageInfo? {
        val fields = parseUserInfoFields(userInfo)
        val title = decodeTitle(profileTitle, decodeBase64)
        val support = sanitizeLink(supportUrl)
        val web = sanitizeLink(webPageUrl)

        // Null only when all four inputs are unusable. Any single one keeps the result.
        if (fields == null && title == null && support == null && web == null) return null

        // Missing usage fields default to 0.
        return SubscriptionUsageInfo(
            upload = fields?.get("upload") ?: 0L,
            download = fields?.get("download") ?: 0L,
            total = fields?.get("total") ?: 0L,
            expire = normalizeExpire(fields?.get("expire") ?: 0L),
            profileTitle = title,
            supportUrl = support,
            webPageUrl = web,
        )
    }

    /**
     * Applies the profile-web-page-url fallback: when the panel sent no explicit web-page
     * header, the sanitized subscription URL itself is used as the web page.
     */
    fun withWebPageFallback(info: SubscriptionUsageInfo, subscriptionUrl: String): SubscriptionUsageInfo {
        // An explicit web-page header always takes precedence over the subscription URL.
        if (info.webPageUrl != null) return info
        // This can still be null when the subscription URL fails the scheme or host checks.
        return info.copy(webPageUrl = sanitizeLink(subscriptionUrl))
    }

    /**
     * Returns [raw] when it is a non-blank link with a safe scheme, null otherwise.
     * The `tg` scheme is accepted (Telegram support / invite links); consumers deciding
     * whether to offer a Telegram action use [isTelegramLink].
     */
    fun sanitizeLink(raw: String?): String? {
        val value = raw?.trim().orEmpty()
        // The length limit applies to the trimmed value.
        if (value.isEmpty() || value.length > MAX_URL_LENGTH) return null
        // URI() throws on illegal characters such as raw spaces, and such links are rejected.
        val uri = runCatching { URI(value) }.getOrNull() ?: return null
        val scheme = uri.scheme?.lowercase(Locale.ROOT) ?: return null
        if (scheme !in SAFE_SCHEMES) return null
        // `tg:` links are opaque URIs with no host. http(s) links must name a host, which rejects
        // forms like `https:foo`.
        if (scheme != "tg" && uri.host.isNullOrEmpty()) return null
        // Returns the trimmed input unchanged, not a normalized form of the URI.
        return value
    }

    fun isTelegramLink(url: String?): Boolean {
        // A null or blank url parses to a URI without a scheme and yields false.
        val uri = runCatching { URI(url?.trim().orEmpty()) }.getOrNull() ?: return false
        val scheme = uri.scheme?.lowercase(Locale.ROOT) ?: return false
        if (scheme == "tg") return true
        // Exact host match only, so subdomains of these hosts are not treated as Telegram links.
        val host = uri.host?.lowercase(Locale.ROOT) ?: return false
        return host in TELEGRAM_HOSTS
    }

    /**
     * Parses `upload=..; download=..; total=..; expire=..` (case-insensitive keys; also
     * tolerates `;;`, spaces, empty pairs). Returns null when no numeric `=` pair was found;
     * a header carrying only unknown numeric keys still returns a map (all usage values zero).
     */
    private fun parseUserInfoFields(header: String?): Map<String, Long>? {
        if (header.isNullOrBlank()) return null
        val parts = header.split(';')
        val result = HashMap<String, Long>()
        for (part in parts) {
            val eqIndex = part.indexOf('=')
            // Skips parts with no '=' (-1) and parts with an empty key ('=' at index 0).
            if (eqIndex <= 0) continue
            // Keys are lowercased, so `Upload` and `upload` collide, and the last occurrence wins.
            val key = part.substring(0, eqIndex).trim().lowercase(Locale.ROOT)
            val rawValue = part.substring(eqIndex + 1).trim()
            // Decimal / exponent values (`1e10`, `10.5`) are truncated to whole numbers;
            // non-finite ones are dropped.
            val number = rawValue.toLongOrNull() ?: rawValue.toDoubleOrNull()?.takeIf {
                // NaN fails this comparison and infinities exceed MAX_VALUE, so both are dropped.
                // Finite doubles are truncated toward zero, and values beyond the Long range
                // saturate.
                abs(it) <= Double.MAX_VALUE
            }?.toLong()
            if (number != null) {
                // Negative byte counters can only come from malformed input — clamp to zero
                // so the UI never renders nonsense rows.
                result[key] = number.coerceAtLeast(0L)
            }
        }
        // Returns null rather than an empty map, so a header with no numeric pairs counts as
        // absent in parse().
        return result.takeIf { it.isNotEmpty() }
    }

    /**
     * Example: 1_700_000_000_000 ms becomes 1_700_000_000 s. A value of 0 stays 0.
     */
    private fun normalizeExpire(value: Long): Long {
        // Epoch-millisecond values arrive from some panels; unify to seconds.
        return if (value >= MILLIS_THRESHOLD) value / 1000L else value
    }

    private fun decodeTitle(raw: String?, decodeBase64: (String) -> String): String? {
        val value = raw?.trim().orEmpty()
        if (value.isEmpty()) return null
        val decoded = when {
            // The prefix match ignores case, so `BASE64:` is also decoded.
            value.startsWith(BASE64_PREFIX, ignoreCase = true) ->
                decodeBase64(value.substring(BASE64_PREFIX.length).trim())

            // Some panels URL-encode the title instead of base64.
            value.contains('%') -> runCatching { URLDecoder.decode(value, "UTF-8") }
                .getOrDefault(value)

            else -> value
        }
        // Trimmed after decoding, then capped at 100 chars. A title that decodes to blank becomes
        // null.
        return decoded.trim().take(MAX_TITLE_LENGTH).ifEmpty { null }
    }
}
