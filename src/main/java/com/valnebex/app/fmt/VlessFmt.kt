/*
 * Converts between vless share links and ProfileItem. parse cuts the link in fixed steps
 * (fragment, then query, then authority), URL-decodes the pieces and returns null on any malformed
 * part. toUri writes the same fields back under the same query keys. The two private helpers
 * encode and decode with %20 for spaces in both directions.
 */
package com.valnebex.app.fmt

import com.valnebex.app.dto.entities.ProfileItem
import com.valnebex.app.enums.EConfigType
import java.net.URLDecoder
import java.net.URLEncoder

/** Reads and writes `vless://uuid@host:port?params#remarks` share links. */
object VlessFmt {

    /** The server of a vless link, or null when [str] is not a valid one. */
    fun parse(str: String): ProfileItem? {
        val link = str.trim()
        val scheme = EConfigType.VLESS.protocolScheme
        if (!link.startsWith(scheme, ignoreCase = true)) return null
        var rest = link.substring(scheme.length)

        val remarks = rest.substringAfter('#', "")
        rest = rest.substringBefore('#')
        val query = rest.substringAfter('?', "")
        // A path between authority and query is dropped: "u@h:443/x?type=ws" reads authority
        // "u@h:443".
        val authority = rest.substringBefore('?').substringBefore('/')

        if (!authority.contains('@')) return null
        // The last '@' splits id from host, so an id holding '@' stays whole.
        val uuid = urlDecode(authority.substringBeforeLast('@')).trim()
        val hostPort = authority.substringAfterLast('@')
        val host: String
        val portText: String
        // Bracketed IPv6 hosts need "]:" and lose their brackets; otherwise the last ':' splits
        // host and port, and no ':' leaves both empty, failing below.
        if (hostPort.startsWith("[")) {
            if (!hostPort.contains("]:")) return null
            host = hostPort.substring(1, hostPort.indexOf("]:"))
            portText = hostPort.substringAfter("]:")
        } else {
            host = hostPort.substringBeforeLast(':', "")
            portText = hostPort.substringAfterLast(':', "")
        }
        val port = portText.toIntOrNull()
        if (uuid.isEmpty() || host.isBlank() || port == null || port !in 1..65535) return null

        // A repeated key keeps its last value; a part without '=' gets an empty value, which param
        // treats as missing.
        val params = query.split('&').filter { it.isNotEmpty() }.associate {
            it.substringBefore('=') to urlDecode(it.substringAfter('=', ""))
        }
        fun param(name: String) = params[name]?.takeIf { it.isNotEmpty() }

        // Missing encryption becomes none and missing type becomes tcp; other absent parameters
        // stay null.
        return ProfileItem(
            configType = EConfigType.VLESS,
            remarks = urlDecode(remarks),
            server = host,
            serverPort = port.toString(),
            password = uuid,
            method = param("encryption") ?: "none",
            flow = param("flow"),
            network = param("type") ?: "tcp",
            headerType = param("headerType"),
            host = param("host"),
            path = param("path"),
            serviceName = param("serviceName"),
            mode = param("mode"),
            security = param("security"),
            sni = param("sni"),
            alpn = param("alpn"),
            fingerPrint = param("fp"),
            publicKey = param("pbk"),
            shortId = param("sid"),
            spiderX = param("spx"),
        )
    }

    /** The share link of [profile]: parse's inverse (empty values are left out). */
    fun toUri(profile: ProfileItem): String {
        // A server holding ':' is taken as IPv6 and bracketed, as parse expects.
        val host = profile.server.orEmpty().let { if (it.contains(':')) "[$it]" else it }
        val params = listOf(
            "encryption" to (profile.method ?: "none"), "flow" to profile.flow, "type" to profile.network,
            "headerType" to profile.headerType, "host" to profile.host, "path" to profile.path,
            "serviceName" to profile.serviceName, "mode" to profile.mode, "security" to profile.security,
            "sni" to profile.sni, "alpn" to profile.alpn, "fp" to profile.fingerPrint, "pbk" to profile.publicKey,
            "sid" to profile.shortId, "spx" to profile.spiderX,
        ).filter { !it.second.isNullOrEmpty() }.joinToString("&") { "${it.first}=${urlEncode(it.second!!)}" }
        return EConfigType.VLESS.protocolScheme + urlEncode(profile.password.orEmpty()) + "@$host:${profile.serverPort}" +
            "?$params#" + urlEncode(profile.remarks)
    }

    /**
     * URLEncoder writes spaces as '+', swapped here for %20.
     */
    private fun urlEncode(text: String): String = URLEncoder.encode(text, "UTF-8").replace("+", "%20")

    private fun urlDecode(text: String): String =
        try {
            // '+' decodes to a space; a malformed escape throws, and the text is then kept as is.
            URLDecoder.decode(text, "UTF-8")
        } catch (e: Exception) {
            text
        }
}
