/*
 * VPN service that builds the system VPN interface, passes its descriptor to a CoreSession, and
 * closes both when it is destroyed or revoked. The session starts only after the interface exists,
 * and this service keeps ownership of the descriptor.
 */
package com.belvetec.ang.service

import android.content.Intent
import android.net.ProxyInfo
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.NotificationManager
import com.belvetec.ang.handler.SettingsManager
import com.belvetec.ang.ui.mobile.main.MainServiceEvent
import com.belvetec.ang.util.LogUtil

/**
 * VPN mode: asks the system for the VPN interface and hands it to the core, which serves the
 * selected profile. Consent (VpnService.prepare) is obtained by the activity before starting.
 */
class ProxyMgVpnService : VpnService() {
    private var session: CoreSession? = null
    private var tun: ParcelFileDescriptor? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Repeated start commands keep the running session.
        if (session != null) return START_NOT_STICKY
        val (next, profile) = CoreSession.forSelected(this) ?: return START_NOT_STICKY
        // An exception from the builder is logged and handled like a null interface.
        val fd = runCatching { establishTun(profile.remarks) }
            .onFailure { LogUtil.e("mg.proxy.client", "VPN interface failed", it) }
            .getOrNull()
        if (fd == null) {
            // establish() gives null when consent was revoked since prepare() was checked.
            ServiceManager.emit(MainServiceEvent.StartFailed("VPN interface not available"))
            stopSelf()
            return START_NOT_STICKY
        }
        // Stored before the core starts so a failed start can close it.
        tun = fd
        // The core gets the raw descriptor number, while the ParcelFileDescriptor that owns it
        // stays here until closeTun.
        if (!next.start(fd.fd)) {
            closeTun()
            stopSelf()
            return START_NOT_STICKY
        }
        session = next
        return START_STICKY
    }

    private fun establishTun(name: String): ParcelFileDescriptor? {
        val builder = Builder()
            .setSession(name)
            .setMtu(SettingsManager.getVpnMtu())
            // Interface addresses from the private ranges; every route goes into the interface.
            .addAddress(VPN_ADDRESS, 30)
            .addRoute("0.0.0.0", 0)
        // IPv6 is routed into the interface only when that setting is on.
        if (MmkvManager.decodeSettingsBool("pref_ipv6_enabled")) {
            builder.addAddress(VPN_ADDRESS_V6, 126).addRoute("::", 0)
        }
        // If per-app proxy is on but its list is empty, the code falls back to the disallow branch
        // below.
        val apps = if (MmkvManager.decodeSettingsBool("pref_per_app_proxy")) SettingsManager.getPerAppProxyList() else emptySet()
        // Android does not let one builder mix allowed and disallowed apps, which is why the
        // branches are either-or.
        if (apps.isNotEmpty()) {
            // A package that is not installed throws and is skipped, so the rest of the list still
            // applies.
            apps.forEach { app ->
                runCatching { builder.addAllowedApplication(app) }
                    .onFailure { LogUtil.w("mg.proxy.client", "Per-app proxy: $app not installed") }
            }
        } else {
            // The core's own outbound connections must not enter the interface.
            runCatching { builder.addDisallowedApplication(packageName) }
        }
        // setHttpProxy exists only from API 29 onward.
        if (Build.VERSION.SDK_INT >= 29) {
            // Apps that honour the system proxy reach the core through its HTTP port.
            builder.setHttpProxy(ProxyInfo.buildDirectProxy("127.0.0.1", SettingsManager.getHttpPort()))
        }
        // establish returns null when VPN consent is not in place.
        return builder.establish()
    }

    override fun onRevoke() {
        // Another VPN took over or the user revoked consent.
        stopSelf()
    }

    override fun onDestroy() {
        session?.stop()
        session = null
        // The descriptor is closed after the session stops, so the core is done with it first.
        closeTun()
        // Leaves the foreground and shows the idle logo if that display option is on.
        NotificationManager.stopRunning(this)
        super.onDestroy()
    }

    private fun closeTun() {
        // A close error is ignored and tun is cleared, so a second call does nothing.
        runCatching { tun?.close() }
        tun = null
    }

    private companion object {
        const val VPN_ADDRESS = "10.10.14.1"
        const val VPN_ADDRESS_V6 = "fdfe:dcba:9876::1"
    }
}
