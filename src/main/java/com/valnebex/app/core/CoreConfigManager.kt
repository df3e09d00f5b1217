/*
 * Turns a stored server profile into the JSON config the core runs. Both public builders go
 * through build. build loads the profile by guid and hands back a CUSTOM profile's own text
 * untouched. For any other profile it serializes the tree the lambda makes. A missing profile,
 * blank custom text or a thrown exception gives a failed ConfigResult. The full config adds local
 * socks and http inbounds, three outbounds and routing rules from the stored rulesets, while
 * vlessOutbound maps transport and security fields.
 */
package com.valnebex.app.core

import android.content.Context
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.valnebex.app.dto.entities.ProfileItem
import com.valnebex.app.enums.EConfigType
import com.valnebex.app.handler.MmkvManager
import com.valnebex.app.handler.SettingsManager
import com.valnebex.app.util.LogUtil

/** نتیجه‌ی ساخت کانفیگ هسته. */
data class ConfigResult(val status: Boolean, val content: String = "", val guid: String? = null)

/**
 * ساخت کانفیگ JSON هسته از پروفایل ذخیره‌شده.
 */
object CoreConfigManager {
    private const val TAG = "CoreConfigManager"

    /** The service's config: local socks/http inbounds, proxy/direct/block outbounds, routing rules. */
    fun getV2rayConfig(context: Context, guid: String): ConfigResult =
        build(guid, "config") { profile ->
            val root = JsonObject()
            root.add("log", JsonObject().apply { addProperty("loglevel", "warning") })
            // With a SOCKS username set, both local inbounds take only that one account.
            val accounts = SettingsManager.getSocksUsername()?.let { user ->
                JsonArray().apply {
                    add(JsonObject().apply {
                        addProperty("user", user)
                        // A username with a blank or unset password still yields an account, with
                        // an empty pass.
                        addProperty("pass", SettingsManager.getSocksPassword().orEmpty())
                    })
                }
            }
            root.add("inbounds", JsonArray().apply {
                add(inbound("socks", "socks", SettingsManager.getSocksPort()).apply {
                    add("settings", JsonObject().apply {
                        // No username means noauth and no accounts list; UDP relay is always on.
                        addProperty("auth", if (accounts == null) "noauth" else "password")
                        accounts?.let { add("accounts", it) }
                        addProperty("udp", true)
                    })
                })
                add(inbound("http", "http", SettingsManager.getHttpPort()).apply {
                    // The http inbound gets its own copy of the array, so the two inbounds share
                    // no JSON element; with no username it has no settings at all.
                    accounts?.let { add("settings", JsonObject().apply { add("accounts", it.deepCopy()) }) }
                })
            })
            root.add("outbounds", JsonArray().apply {
                // Traffic no rule matches goes to the first outbound, so the proxy stays first;
                // direct and block are reached only by rule tag.
                add(vlessOutbound(profile))
                add(JsonObject().apply { addProperty("tag", "direct"); addProperty("protocol", "freedom") })
                add(JsonObject().apply { addProperty("tag", "block"); addProperty("protocol", "blackhole") })
            })
            val rules = JsonArray()
            // Enabled rulesets become rules in stored order, each giving a domain rule then an ip
            // rule with the same tag; empty or missing lists are skipped, so two domains and no
            // ips add one rule.
            MmkvManager.decodeRoutingRulesets().orEmpty().filter { it.enabled }.forEach { rule ->
                rule.domain?.takeIf { it.isNotEmpty() }?.let { rules.add(rule("domain", it, rule.outboundTag)) }
                rule.ip?.takeIf { it.isNotEmpty() }?.let { rules.add(rule("ip", it, rule.outboundTag)) }
            }
            root.add("routing", JsonObject().apply {
                // When no domain rule matches, the domain is resolved and the ip rules are tried.
                addProperty("domainStrategy", "IPIfNonMatch")
                add("rules", rules)
            })
            root
        }

    /** Only the profile's outbound, for delay and speed tests (no inbounds). */
    fun getV2rayConfig4Speedtest(context: Context, guid: String): ConfigResult =
        build(guid, "speedtest config") { profile ->
            JsonObject().apply {
                add("log", JsonObject().apply { addProperty("loglevel", "warning") })
                add("outbounds", JsonArray().apply { add(vlessOutbound(profile)) })
            }
        }

    /** [guid]'s config: a custom profile's own text as it is, else [json] of the profile; failures are logged. */
    private fun build(guid: String, what: String, json: (ProfileItem) -> JsonObject): ConfigResult {
        // A guid with no stored profile fails without a log entry; failed results still carry the
        // guid.
        val profile = MmkvManager.decodeServerConfig(guid) ?: return ConfigResult(false, guid = guid)
        if (profile.configType == EConfigType.CUSTOM) {
            val custom = profile.customConfig
            // Custom text is passed on unparsed; only null or blank text fails.
            return if (custom.isNullOrBlank()) ConfigResult(false, guid = guid) else ConfigResult(true, custom, guid)
        }
        return try {
            ConfigResult(true, json(profile).toString(), guid)
        } catch (e: Exception) {
            LogUtil.e(TAG, "Failed to build $what", e)
            ConfigResult(false, guid = guid)
        }
    }

    private fun inbound(tag: String, protocol: String, port: Int) = JsonObject().apply {
        addProperty("tag", tag)
        addProperty("listen", "127.0.0.1")
        addProperty("port", port)
        addProperty("protocol", protocol)
    }

    private fun rule(field: String, values: List<String>, outboundTag: String) = JsonObject().apply {
        addProperty("type", "field")
        add(field, JsonArray().apply { values.forEach { add(it) } })
        addProperty("outboundTag", outboundTag)
    }

    /** The vless outbound tagged "proxy", with its transport and tls/reality settings. */
    private fun vlessOutbound(profile: ProfileItem): JsonObject {
        // Blank or missing method gives encryption none; a blank flow is left out.
        val user = JsonObject().apply {
            addProperty("id", profile.password.orEmpty())
            addProperty("encryption", profile.method?.ifBlank { null } ?: "none")
            profile.flow?.takeIf { it.isNotBlank() }?.let { addProperty("flow", it) }
        }
        val server = JsonObject().apply {
            addProperty("address", profile.server.orEmpty())
            // A missing or non-numeric port becomes 443: "abc" gives 443, "8443" gives 8443.
            addProperty("port", profile.serverPort?.toIntOrNull() ?: 443)
            add("users", JsonArray().apply { add(user) })
        }
        // A network outside the cases below gets only this field and no settings object.
        val network = profile.network?.ifBlank { null } ?: "tcp"
        val stream = JsonObject().apply { addProperty("network", network) }
        val host = profile.host?.takeIf { it.isNotBlank() }
        val path = profile.path?.takeIf { it.isNotBlank() }
        when (network) {
            "tcp" -> if (profile.headerType == "http") {
                stream.add("tcpSettings", JsonObject().apply {
                    add("header", JsonObject().apply {
                        addProperty("type", "http")
                        add("request", JsonObject().apply {
                            path?.let { add("path", strings(it)) }
                            host?.let { add("headers", JsonObject().apply { add("Host", strings(it)) }) }
                        })
                    })
                })
            }
            "ws" -> stream.add("wsSettings", JsonObject().apply {
                // ws, httpupgrade and xhttp fall back to path "/" and send host as one string.
                addProperty("path", path ?: "/")
                host?.let { addProperty("host", it) }
            })
            "httpupgrade" -> stream.add("httpupgradeSettings", JsonObject().apply {
                addProperty("path", path ?: "/")
                host?.let { addProperty("host", it) }
            })
            "xhttp" -> stream.add("xhttpSettings", JsonObject().apply {
                addProperty("path", path ?: "/")
                host?.let { addProperty("host", it) }
                profile.mode?.takeIf { it.isNotBlank() }?.let { addProperty("mode", it) }
            })
            "h2", "http" -> stream.add("httpSettings", JsonObject().apply {
                addProperty("path", path ?: "/")
                host?.let { add("host", strings(it)) }
            })
            "grpc" -> stream.add("grpcSettings", JsonObject().apply {
                addProperty("serviceName", profile.serviceName.orEmpty())
                // Only mode exactly "multi" enables multiMode.
                addProperty("multiMode", profile.mode == "multi")
                host?.let { addProperty("authority", it) }
            })
        }
        val security = profile.security?.ifBlank { null } ?: "none"
        stream.addProperty("security", security)
        // An explicit sni wins, else the first comma entry of host: host "x,y" gives "x"; with
        // neither, serverName is omitted.
        val sni = profile.sni?.takeIf { it.isNotBlank() } ?: host?.substringBefore(',')
        when (security) {
            "tls" -> stream.add("tlsSettings", JsonObject().apply {
                sni?.let { addProperty("serverName", it) }
                profile.fingerPrint?.takeIf { it.isNotBlank() }?.let { addProperty("fingerprint", it) }
                profile.alpn?.takeIf { it.isNotBlank() }?.let { add("alpn", strings(it)) }
            })
            "reality" -> stream.add("realitySettings", JsonObject().apply {
                sni?.let { addProperty("serverName", it) }
                // Reality always writes a fingerprint (chrome by default) while tls omits a blank
                // one; publicKey, shortId and spiderX are written even when empty.
                addProperty("fingerprint", profile.fingerPrint?.ifBlank { null } ?: "chrome")
                addProperty("publicKey", profile.publicKey.orEmpty())
                addProperty("shortId", profile.shortId.orEmpty())
                addProperty("spiderX", profile.spiderX.orEmpty())
            })
        }
        return JsonObject().apply {
            addProperty("tag", "proxy")
            addProperty("protocol", "vless")
            add("settings", JsonObject().apply { add("vnext", JsonArray().apply { add(server) }) })
            add("streamSettings", stream)
        }
    }

    /** A comma-separated value as a JSON string array. */
    private fun strings(value: String) = JsonArray().apply {
        // Pieces are trimmed and empty ones dropped: " h2, ,http/1.1" gives ["h2","http/1.1"].
        value.split(',').map { it.trim() }.filter { it.isNotEmpty() }.forEach { add(it) }
    }
}
