/*
 * Named accessors over the settings store, so every caller uses the same key and default for a
 * setting. The per-app list is stored as sorted JSON text.
 */
package com.belvetec.ang.handler

import com.belvetec.ang.util.JsonUtil
import com.google.gson.reflect.TypeToken

/** Typed reads of the settings store, each with its default. */
object SettingsManager {
    /**
     * Returned while pref_http_port is unset or not a number.
     */
    const val DEFAULT_HTTP_PORT = 10809
    const val DEFAULT_DELAY_TEST_URL = "https://www.gstatic.com/generate_204"

    /**
     * Blank values read as null, so a cleared field looks the same as one never set.
     */
    fun getSocksUsername(): String? = MmkvManager.decodeSettingsString("pref_socks_username")?.takeIf { it.isNotBlank() }

    fun getSocksPassword(): String? = MmkvManager.decodeSettingsString("pref_socks_password")?.takeIf { it.isNotBlank() }

    /** The local HTTP proxy port; 0 means no local proxy. */
    fun getHttpPort(): Int = MmkvManager.decodeSettingsInt("pref_http_port", DEFAULT_HTTP_PORT)

    /** "VPN" (the default) runs the tunnel; any other mode only serves the local proxies. */
    fun isVpnMode(): Boolean = (MmkvManager.decodeSettingsString("pref_mode") ?: "VPN") == "VPN"

    fun isRootMode(): Boolean = MmkvManager.decodeSettingsBool("pref_root_mode")

    /**
     * 1500 when unset or not a number; the value is not range-checked here.
     */
    fun getVpnMtu(): Int = MmkvManager.decodeSettingsInt("pref_mtu", 1500)

    fun getDelayTestUrl(): String =
        MmkvManager.decodeSettingsString("pref_delay_test_url")?.takeIf { it.isNotBlank() } ?: DEFAULT_DELAY_TEST_URL

    /** True when an enabled ruleset sends private (LAN) addresses or domains direct. */
    fun routingRulesetsBypassLan(): Boolean =
        MmkvManager.decodeRoutingRulesets().orEmpty().any { rule ->
            rule.enabled && rule.outboundTag == "direct" &&
                (rule.ip.orEmpty().any { it == "geoip:private" } || rule.domain.orEmpty().any { it == "geosite:private" })
        }

    /** Package names chosen on the per-app proxy screen, kept as a JSON array. */
    fun getPerAppProxyList(): Set<String> =
        MmkvManager.decodeSettingsString("pref_per_app_proxy_set")?.let { json ->
            runCatching { JsonUtil.fromJson<List<String>?>(json, object : TypeToken<List<String>>() {}.type) }.getOrNull()
        }.orEmpty().toSet()

    /**
     * Sorted so the same set always produces the same JSON, whatever the iteration order.
     */
    fun setPerAppProxyList(packages: Set<String>) {
        MmkvManager.encodeSettings("pref_per_app_proxy_set", JsonUtil.toJson(packages.sorted()))
    }
}
