/*
 * Holds the proxy main screen's display preferences as Compose snapshot state, so composables
 * reading these properties recompose when a value changes. Every preference is seeded once from
 * MmkvManager settings when the object is first touched. Each setter function updates the
 * in-memory state first and then writes the same key back to storage. Assigning a property
 * directly changes only the in-memory value, which reverts to the stored one after a process
 * restart. revision is the only state with no storage key, so it starts at zero on every launch.
 */
package com.belvetec.ang.ui.mobile.main.component

import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import com.belvetec.ang.handler.MmkvManager

object ProxyMgDisplay {
    /**
     * The second argument is the default used when the key has never been stored, so geo display
     * starts enabled on a fresh install.
     */
    private val geoEnabledState = mutableStateOf(MmkvManager.decodeSettingsBool("proxy_mg_geo", true))
    var geoEnabled: Boolean
        get() = geoEnabledState.value
        set(value) { geoEnabledState.value = value }

    private val bytesModeState = mutableStateOf(MmkvManager.decodeSettingsBool("proxy_mg_bytes", false))
    var bytesMode: Boolean
        get() = bytesModeState.value
        set(value) { bytesModeState.value = value }

    private val trafficEnabledState = mutableStateOf(MmkvManager.decodeSettingsBool("proxy_mg_show_traffic", true))
    var trafficEnabled: Boolean
        get() = trafficEnabledState.value
        set(value) { trafficEnabledState.value = value }

    private val idleStatusState = mutableStateOf(MmkvManager.decodeSettingsBool("proxy_mg_idle_status", true))
    var idleStatus: Boolean
        get() = idleStatusState.value
        set(value) { idleStatusState.value = value }

    /**
     * This key uses the pm_ prefix rather than proxy_mg_, and saveHideExitIp must write exactly
     * the same string or the saved value would never be read back.
     */
    private val hideExitIpState = mutableStateOf(MmkvManager.decodeSettingsBool("pm_hide_exit_ip", false))
    var hideExitIp: Boolean
        get() = hideExitIpState.value
        set(value) { hideExitIpState.value = value }

    fun saveHideExitIp(v: Boolean) { hideExitIp = v; MmkvManager.encodeSettings("pm_hide_exit_ip", v) }

    private val showEndpointDetailsState = mutableStateOf(MmkvManager.decodeSettingsBool("proxy_mg_endpoint_details", true))
    var showEndpointDetails: Boolean
        get() = showEndpointDetailsState.value
        set(value) { showEndpointDetailsState.value = value }

    private val keepLastStatsState = mutableStateOf(MmkvManager.decodeSettingsBool("proxy_mg_keep_last_stats", false))
    var keepLastStats: Boolean
        get() = keepLastStatsState.value
        set(value) { keepLastStatsState.value = value }

    /**
     * The stored value is clamped only at load: a stored 500 reads as 300, and a negative value
     * reads as 0.
     */
    private val healthIntervalState = mutableIntStateOf(MmkvManager.decodeSettingsInt("proxy_mg_health_interval", 0).coerceIn(0, 300))
    var healthInterval: Int
        get() = healthIntervalState.intValue
        set(value) { healthIntervalState.intValue = value }

    fun saveIdleStatus(value: Boolean) {
        idleStatus = value
        MmkvManager.encodeSettings("proxy_mg_idle_status", value)
    }

    fun setEndpointDetails(value: Boolean) {
        showEndpointDetails = value
        MmkvManager.encodeSettings("proxy_mg_endpoint_details", value)
    }

    fun setKeepLast(value: Boolean) {
        keepLastStats = value
        MmkvManager.encodeSettings("proxy_mg_keep_last_stats", value)
    }

    /**
     * No clamping happens here, so an out-of-range value is stored as given and only brought into
     * 0..300 the next time the object loads.
     */
    fun saveHealthInterval(value: Int) {
        healthInterval = value
        MmkvManager.encodeSettings("proxy_mg_health_interval", value)
    }

    private val pulseEnabledState = mutableStateOf(MmkvManager.decodeSettingsBool("proxy_mg_pulse", true))
    var pulseEnabled: Boolean
        get() = pulseEnabledState.value
        set(value) { pulseEnabledState.value = value }

    private val compactDashboardState = mutableStateOf(MmkvManager.decodeSettingsBool("proxy_mg_compact_dashboard", false))
    var compactDashboard: Boolean
        get() = compactDashboardState.value
        set(value) { compactDashboardState.value = value }

    fun setPulse(value: Boolean) {
        pulseEnabled = value
        MmkvManager.encodeSettings("proxy_mg_pulse", value)
    }

    fun setCompact(value: Boolean) {
        compactDashboard = value
        MmkvManager.encodeSettings("proxy_mg_compact_dashboard", value)
    }

    /**
     * This is a change counter with no saved value; only its changes matter, as a signal for
     * observers to recompose.
     */
    private val revisionState = mutableIntStateOf(0)
    var revision: Int
        get() = revisionState.intValue
        set(value) { revisionState.intValue = value }

    fun setGeo(value: Boolean) {
        geoEnabled = value
        MmkvManager.encodeSettings("proxy_mg_geo", value)
    }

    fun setBytes(value: Boolean) {
        bytesMode = value
        MmkvManager.encodeSettings("proxy_mg_bytes", value)
    }

    fun setTraffic(value: Boolean) {
        trafficEnabled = value
        MmkvManager.encodeSettings("proxy_mg_show_traffic", value)
    }

    // Drops cached geo data and bumps the revision so observers recompose
    fun refresh() {
        // The cache is cleared before the counter is bumped, so any recomposition triggered by the
        // bump reads the emptied cache rather than stale geo data.
        ProxyMgGeo.clear()
        revision++
    }
}
