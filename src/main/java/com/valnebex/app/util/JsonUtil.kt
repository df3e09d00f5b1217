package com.valnebex.app.util

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonParser

/** JSON through Gson; the "safe" calls return null instead of throwing. */
object JsonUtil {
    private val gson: Gson = GsonBuilder().disableHtmlEscaping().create()

    /** Parses [json] into [clazz]; null for a null or blank string or a parse error. */
    fun <T> fromJsonSafe(json: String?, clazz: Class<T>): T? {
        if (json.isNullOrBlank()) return null
        return try {
            // The JSON literal "null" parses to null here too, not to an exception.
            gson.fromJson(json, clazz)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * A null obj serializes to the text "null".
     */
    fun toJson(obj: Any?): String = gson.toJson(obj)

    /** Parses [json] into a tree; null on a null or blank string or a parse error. */
    fun parseString(json: String?): JsonElement? {
        if (json.isNullOrBlank()) return null
        return try {
            JsonParser.parseString(json)
        } catch (e: Exception) {
            null
        }
    }
}
