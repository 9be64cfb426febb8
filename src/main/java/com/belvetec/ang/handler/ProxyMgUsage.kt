/*
 * Appends a traffic summary for a finished session to a stored JSON history, but only when the
 * opt-in setting, which is off by default, is turned on.
 */
package com.belvetec.ang.handler

import org.json.JSONArray
import org.json.JSONObject

object ProxyMgUsage {
    const val ENABLED = "pm_usage_history_enabled"
    private const val KEY = "pm_usage_history"
    fun enabled() = MmkvManager.decodeSettingsBool(ENABLED, false)
    fun read(): List<JSONObject> {
        val array = runCatching { JSONArray(MmkvManager.decodeSettingsString(KEY) ?: "[]") }
            .getOrElse { JSONArray() }
        return (0 until array.length()).mapNotNull { array.optJSONObject(it) }
    }
    fun clear() = MmkvManager.encodeSettings(KEY, "[]")
    fun record(start: Long) {
        if (!enabled() || start <= 0) return
        val traffic = runCatching {
            JSONObject(MmkvManager.decodeSettingsString("proxy_mg_traffic") ?: "{}")
        }.getOrNull() ?: return
        // The stored traffic snapshot must belong to this session and carry a later time,
        // otherwise nothing is recorded.
        if (traffic.optLong("start") != start || traffic.optLong("time", 0) <= start) return
        val now = System.currentTimeMillis()
        val entry = JSONObject().put("end", now)
            .put("duration", (traffic.optLong("time") - start) / 1000)
            .put("up", traffic.optLong("upTotal").coerceAtLeast(0))
            .put("down", traffic.optLong("downTotal").coerceAtLeast(0))
            .put("direct", traffic.optLong("directTotal").coerceAtLeast(0))
        val array = JSONArray()
        (read().filter { it.optLong("end") >= now - 30L * 24 * 60 * 60 * 1000 }.takeLast(199) + entry)
            .forEach { array.put(it) }
        MmkvManager.encodeSettings(KEY, array.toString())
    }
}
