package com.valnebex.app.handler

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.valnebex.app.AngApplication
import com.valnebex.app.dto.entities.ProfileItem
import com.valnebex.app.dto.entities.RulesetItem
import com.valnebex.app.dto.entities.SubscriptionCache
import com.valnebex.app.dto.entities.SubscriptionItem
import com.valnebex.app.util.JsonUtil
import java.util.UUID

/**
 * The app's key/value store: settings, subscriptions, servers, routing rules and selection.
 * Backed by SharedPreferences of the application; objects are stored as JSON.
 */
object MmkvManager {
    private const val ID_MAIN = "MAIN"
    private const val ID_SETTING = "SETTING"
    private const val ID_SUB = "SUB"
    private const val ID_PROFILE = "PROFILE_FULL_CONFIG"

    private const val KEY_SELECTED_SERVER = "SELECTED_SERVER"
    private const val KEY_ANG_CONFIGS = "ANG_CONFIGS"
    private const val KEY_ROUTING_RULESETS = "ROUTING_RULESETS"
    private const val KEY_SERVICE_RUNNING = "SERVICE_RUNNING"

    /** MODE_MULTI_PROCESS re-reads the file when another process (the core service) changed it. */
    @Suppress("DEPRECATION")
    private fun store(id: String): SharedPreferences =
        AngApplication.application.getSharedPreferences("mmkv_$id", Context.MODE_MULTI_PROCESS)

    /**
     * commit() writes synchronously and returns whether the write succeeded; that result is
     * returned here.
     */
    private fun put(id: String, block: SharedPreferences.Editor.() -> Unit): Boolean =
        store(id).edit().apply(block).commit()

    /**
     * 32 hex characters, with no dashes.
     */
    private fun newGuid(): String = UUID.randomUUID().toString().replace("-", "")

    // ---------- settings ----------

    private fun setting(key: String): Any? = store(ID_SETTING).all[key]

    fun decodeSettingsString(key: String, defaultValue: String? = null): String? =
        setting(key)?.let { if (it is Set<*>) null else it.toString() } ?: defaultValue

    fun decodeSettingsBool(key: String, defaultValue: Boolean = false): Boolean =
        when (val v = setting(key)) {
            is Boolean -> v
            is String -> v.toBooleanStrictOrNull() ?: defaultValue
            else -> defaultValue
        }

    fun decodeSettingsInt(key: String, defaultValue: Int = 0): Int =
        when (val v = setting(key)) {
            is Int -> v
            is Long -> v.toInt()
            is String -> v.trim().toIntOrNull() ?: defaultValue
            else -> defaultValue
        }

    fun decodeSettingsLong(key: String, defaultValue: Long = 0L): Long =
        when (val v = setting(key)) {
            is Long -> v
            is Int -> v.toLong()
            is String -> v.trim().toLongOrNull() ?: defaultValue
            else -> defaultValue
        }

    /** A fresh copy of the stored set, or null when none is stored. */
    fun decodeSettingsStringSet(key: String): MutableSet<String>? =
        (setting(key) as? Set<*>)?.mapNotNullTo(mutableSetOf()) { it as? String }

    fun encodeSettings(key: String, value: String?): Boolean = put(ID_SETTING) { putString(key, value) }

    fun encodeSettings(key: String, value: Int): Boolean = put(ID_SETTING) { putInt(key, value) }

    fun encodeSettings(key: String, value: Long): Boolean = put(ID_SETTING) { putLong(key, value) }

    fun encodeSettings(key: String, value: Boolean): Boolean = put(ID_SETTING) { putBoolean(key, value) }

    fun encodeSettings(key: String, value: Set<String>?): Boolean =
        put(ID_SETTING) { putStringSet(key, value?.toSet()) }

    // ---------- subscriptions ----------

    /** All subscriptions, oldest first. */
    fun decodeSubscriptions(): List<SubscriptionCache> =
        store(ID_SUB).all.mapNotNull { (guid, json) ->
            JsonUtil.fromJsonSafe(json as? String, SubscriptionItem::class.java)?.let { SubscriptionCache(guid, it) }
        }.sortedBy { it.subscription.addedTime }

    /** Saves [item] under [guid]; a blank guid makes a new entry. Returns the guid used. */
    fun encodeSubscription(guid: String, item: SubscriptionItem): String {
        val key = guid.ifBlank { newGuid() }
        put(ID_SUB) { putString(key, JsonUtil.toJson(item)) }
        return key
    }

    /** Removes the subscription and all its servers. */
    fun removeSubscription(guid: String) {
        // The subscription is removed first, then its servers.
        put(ID_SUB) { remove(guid) }
        removeServerViaSubid(guid)
    }

    // ---------- routing ----------

    fun decodeRoutingRulesets(): MutableList<RulesetItem>? =
        JsonUtil.fromJsonSafe(store(ID_MAIN).getString(KEY_ROUTING_RULESETS, null), Array<RulesetItem>::class.java)
            ?.toMutableList()

    fun encodeRoutingRulesets(list: List<RulesetItem>?) {
        put(ID_MAIN) {
            if (list == null) remove(KEY_ROUTING_RULESETS) else putString(KEY_ROUTING_RULESETS, JsonUtil.toJson(list))
        }
    }

    // ---------- servers ----------

    /** Guids of all servers, in display order. */
    fun decodeAllServerList(): MutableList<String> =
        JsonUtil.fromJsonSafe(store(ID_MAIN).getString(KEY_ANG_CONFIGS, null), Array<String>::class.java)
            ?.toMutableList() ?: mutableListOf()

    /** Guids of the servers of subscription [subId], in display order. */
    fun decodeServerList(subId: String): MutableList<String> =
        decodeAllServerList().filterTo(mutableListOf()) { decodeServerConfig(it)?.subscriptionId == subId }

    /** Replaces the ordered guid list (used to reorder). */
    fun encodeServerList(list: List<String>) {
        put(ID_MAIN) { putString(KEY_ANG_CONFIGS, JsonUtil.toJson(list)) }
    }

    fun decodeServerConfig(guid: String): ProfileItem? {
        // A blank guid returns null without reading the store.
        if (guid.isBlank()) return null
        return JsonUtil.fromJsonSafe(store(ID_PROFILE).getString(guid, null), ProfileItem::class.java)
    }

    /** Saves [profile] under [guid] (a blank guid makes a new one) and returns the guid. */
    @Synchronized
    fun encodeServerConfig(guid: String, profile: ProfileItem): String {
        // @Synchronized only orders calls within this process; another process can still
        // interleave this read-modify-write of the list.
        val key = guid.ifBlank { newGuid() }
        put(ID_PROFILE) { putString(key, JsonUtil.toJson(profile)) }
        val list = decodeAllServerList()
        // An existing guid keeps its place in the list; a new one is appended at the end.
        if (!list.contains(key)) {
            list.add(key)
            encodeServerList(list)
        }
        return key
    }

    /** Removes a server and its place in the list; unselects it when selected. */
    @Synchronized
    fun removeServer(guid: String) {
        if (guid.isBlank()) return
        // The selection is cleared first, so it never points at a removed server.
        if (getSelectServer() == guid) put(ID_MAIN) { remove(KEY_SELECTED_SERVER) }
        val list = decodeAllServerList()
        if (list.remove(guid)) encodeServerList(list)
        put(ID_PROFILE) { remove(guid) }
    }

    /** Removes every server of subscription [subId]. */
    @Synchronized
    fun removeServerViaSubid(subId: String) {
        if (subId.isBlank()) return
        // Iterates a list fetched before any removal, while each removeServer rewrites the stored
        // list.
        decodeServerList(subId).forEach { removeServer(it) }
    }

    fun setSelectServer(guid: String) {
        put(ID_MAIN) { putString(KEY_SELECTED_SERVER, guid) }
    }

    fun getSelectServer(): String? = store(ID_MAIN).getString(KEY_SELECTED_SERVER, null)

    // ---------- service state ----------

    fun setServiceRunning(running: Boolean) {
        put(ID_MAIN) { putBoolean(KEY_SERVICE_RUNNING, running) }
    }

    fun isServiceRunning(): Boolean = store(ID_MAIN).getBoolean(KEY_SERVICE_RUNNING, false)

    // ---------- backup ----------

    private const val BACKUP_FORMAT = "com.valnebex.app.backup/1"
    /**
     * The stores a backup covers, in the order they are exported and imported.
     */
    private val BACKUP_STORES = listOf(ID_MAIN, ID_SETTING, ID_SUB, ID_PROFILE)

    /** Every store as one JSON text: {"format", "stores": {id: {key: [type, value]}}}; values keep their types. */
    fun exportBackup(): String {
        val stores = JsonObject()
        BACKUP_STORES.forEach { id ->
            val entries = JsonObject()
            store(id).all.forEach { (key, value) ->
                val type = when (value) {
                    is String -> "String"
                    is Int -> "Int"
                    is Long -> "Long"
                    is Boolean -> "Boolean"
                    is Set<*> -> "Set"
                    else -> return@forEach
                }
                // Each entry is [type, value], e.g. ["Int", 5]; a Set becomes a JSON array.
                entries.add(key, JsonArray().apply { add(type); add(JsonParser.parseString(JsonUtil.toJson(value))) })
            }
            stores.add(id, entries)
        }
        return JsonObject().apply { addProperty("format", BACKUP_FORMAT); add("stores", stores) }.toString()
    }

    /**
     * Replaces every store with those of [text] made by [exportBackup]. A text that is not such a
     * backup fails before anything is changed. The service-running flag keeps its current value.
     */
    fun importBackup(text: String): Result<Unit> {
        // The whole text is parsed first. A wrong format, a missing store or an unknown type fails
        // here, before any store is cleared.
        val stores = runCatching {
            val root = JsonParser.parseString(text).asJsonObject
            require(root.get("format")?.asString == BACKUP_FORMAT)
            BACKUP_STORES.associateWith { id ->
                root.getAsJsonObject("stores").getAsJsonObject(id).entrySet().associate { (key, typed) ->
                    val v = typed.asJsonArray[1]
                    key to when (typed.asJsonArray[0].asString) {
                        "String" -> v.asString
                        "Int" -> v.asInt
                        "Long" -> v.asLong
                        "Boolean" -> v.asBoolean
                        "Set" -> v.asJsonArray.map { it.asString }.toSet()
                        else -> throw IllegalArgumentException(key)
                    }
                }
            }
        }.getOrElse { return Result.failure(IllegalArgumentException("not a backup of this app", it)) }
        // Read before the clear, because the flag lives in the MAIN store that is about to be
        // replaced.
        val running = isServiceRunning()
        stores.forEach { (id, entries) ->
            put(id) {
                // Each store is cleared and refilled in one commit, but the stores are committed
                // one after another.
                clear()
                entries.forEach { (key, v) ->
                    @Suppress("UNCHECKED_CAST")
                    when (v) {
                        is Int -> putInt(key, v)
                        is Long -> putLong(key, v)
                        is Boolean -> putBoolean(key, v)
                        is Set<*> -> putStringSet(key, v as Set<String>)
                        else -> putString(key, v as String)
                    }
                }
            }
        }
        // Puts back the flag that the clear or the backup's own value overwrote.
        setServiceRunning(running)
        return Result.success(Unit)
    }
}
