package com.belvetec.ang.util

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import java.lang.reflect.Type

object JsonUtil {
    private val gson: Gson = GsonBuilder().disableHtmlEscaping().create()
    private val pretty: Gson = GsonBuilder().disableHtmlEscaping().setPrettyPrinting().create()

    fun toJson(src: Any?): String = gson.toJson(src)

    fun toJsonPretty(src: Any?): String = pretty.toJson(src)

    /** For generic types, e.g. a TypeToken of a list. */
    fun <T> fromJson(json: String, type: Type): T = gson.fromJson(json, type)

    /** Null for null, blank or malformed input instead of an exception. */
    fun <T> fromJsonSafe(json: String?, cls: Class<T>): T? {
        // Blank input is rejected before parsing, and a JSON literal null also comes back as null
        // from Gson rather than throwing.
        if (json.isNullOrBlank()) return null
        return try {
            gson.fromJson(json, cls)
        } catch (e: Exception) {
            LogUtil.e("mg.proxy.client", "Failed to parse JSON as ${cls.simpleName}", e)
            null
        }
    }
}
