/*
 * Keeps a rolling per-server history of latency samples in settings storage, keyed by server guid,
 * and derives summary figures from it. read parses the stored JSON array, drops stale,
 * future-dated and zero samples and keeps the newest 12. record builds on read, so each write also
 * purges expired entries. Quality turns the kept samples into success rate, median and spread,
 * where a positive ms counts as a success and a negative one as a failure.
 */
package com.belvetec.ang.handler

import org.json.JSONArray
import org.json.JSONObject

object ProxyMgQuality {
    const val ENABLED = "pm_quality_history_enabled"
    private const val PREFIX = "pm_quality_xray_v2_"
    private const val OLD_PREFIX = "pm_quality_"
    /**
     * Thirty days in milliseconds; samples older than now minus this are discarded on every read.
     */
    private const val MAX_AGE = 30L * 24 * 60 * 60 * 1000

    data class Sample(val time: Long, val ms: Long)
    data class Quality(val samples: List<Sample> = emptyList()) {
        val latest get() = samples.lastOrNull()
        val successes get() = samples.count { it.ms > 0 }
        val percent get() = if (samples.isEmpty()) 0 else successes * 100 / samples.size
        val positive get() = samples.filter { it.ms > 0 }.map { it.ms }.sorted()
        val median: Long
            get() {
                val v = positive
                if (v.isEmpty()) return 0
                val mid = v.size / 2
                // An even count takes the lower middle value plus half the gap, rounded down:
                // [100, 151] gives 100 + 25 = 125.
                return if (v.size % 2 == 1) v[mid] else v[mid - 1] + (v[mid] - v[mid - 1]) / 2
            }
        val variation get() = positive.let { if (it.size < 2) 0L else it.last() - it.first() }
    }

    fun enabled() = MmkvManager.decodeSettingsBool(ENABLED, true)
    fun read(guid: String): Quality {
        val now = System.currentTimeMillis()
        val array = runCatching { JSONArray(MmkvManager.decodeSettingsString(PREFIX + guid) ?: "[]") }
            .getOrElse { JSONArray() }
        val samples = (0 until array.length()).mapNotNull {
            array.optJSONObject(it)?.let { item -> Sample(item.optLong("time"), item.optLong("ms")) }
        }.filter { now - MAX_AGE <= it.time && it.time <= now && it.ms != 0L }.takeLast(12)
        return Quality(samples)
    }
    fun record(guid: String, ms: Long) {
        if (!enabled() || guid.isBlank() || ms == 0L) return
        val array = JSONArray()
        (read(guid).samples + Sample(System.currentTimeMillis(), ms)).takeLast(12).forEach {
            array.put(JSONObject().put("time", it.time).put("ms", it.ms))
        }
        MmkvManager.encodeSettings(PREFIX + guid, array.toString())
    }
    fun remove(guid: String) {
        MmkvManager.encodeSettings(PREFIX + guid, null); MmkvManager.encodeSettings(OLD_PREFIX + guid, null)
    }
    fun clear() = MmkvManager.decodeAllServerList().forEach(::remove)
}
