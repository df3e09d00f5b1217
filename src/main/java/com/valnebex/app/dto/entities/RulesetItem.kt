package com.valnebex.app.dto.entities

/** A routing rule: matching domains / IPs go to [outboundTag] ("direct", "proxy", "block"). */
data class RulesetItem(
    var id: String = "",
    var name: String = "",
    var outboundTag: String = "proxy",
    var domain: List<String>? = null,
    var ip: List<String>? = null,
    var enabled: Boolean = true,
    var locked: Boolean? = false,
)
