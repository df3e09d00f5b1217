package com.valnebex.app.ui.main

import com.valnebex.app.dto.entities.ProfileItem
import com.valnebex.app.dto.entities.ServersCache
import com.valnebex.app.enums.EConfigType
import com.valnebex.app.fmt.VlessFmt
import com.valnebex.app.util.JsonUtil

/**
 * The servers in a batch import: a whole Xray JSON config (with "outbounds") is one custom profile,
 * any other text is share links, one a line; lines that are no link are skipped.
 */
internal fun parseBatchConfig(text: String): List<ProfileItem> {
    // Trimmed text that doesn't parse as a JSON object is handled as share links.
    val json = JsonUtil.parseString(text.trim())?.takeIf { it.isJsonObject }?.asJsonObject
    if (json != null && json.has("outbounds")) {
        // Remarks are used only when they are a primitive. The stored config is the whole trimmed
        // text.
        val remarks = json.get("remarks")?.takeIf { it.isJsonPrimitive }?.asString
        return listOf(ProfileItem(configType = EConfigType.CUSTOM, remarks = remarks ?: "کانفیگ سفارشی", customConfig = text.trim()))
    }
    // Every line goes through VlessFmt.parse, and lines it returns null for are dropped.
    return text.lines().mapNotNull { VlessFmt.parse(it) }
}

/** Guids of servers whose config repeats an earlier one (remarks, group and time aside). */
internal fun duplicateGuids(list: List<ServersCache>): List<String> {
    val seen = HashSet<ProfileItem>()
    // The first of equal profiles is kept and later ones are returned. Example: A, B (A with other
    // remarks), C gives [B's guid].
    return list.filterNot { seen.add(it.profile.copy(remarks = "", subscriptionId = "", addedTime = 0)) }.map { it.guid }
}

/** Answered servers fastest first, then untested, then failed; ties keep their order. */
internal fun sortedByDelay(list: List<ServersCache>, delays: Map<String, Long>): List<ServersCache> =
    list.sortedBy { s ->
        val ms = delays[s.guid] ?: 0L
        // Example: a=120, b missing, c=-1, d=40 sorts to d, a, b, c. sortedBy is stable, so ties
        // keep list order.
        when {
            ms > 0 -> ms
            ms == 0L -> Long.MAX_VALUE - 1
            else -> Long.MAX_VALUE
        }
    }

/** Guids of servers whose last test failed. */
internal fun invalidGuids(list: List<ServersCache>, delays: Map<String, Long>): List<String> =
    list.filter { (delays[it.guid] ?: 0L) < 0 }.map { it.guid }
