/*
 * Runs one session of the selected profile: it starts the core, writes a traffic snapshot to
 * settings every second, and in root mode installs the iptables redirect and optional LAN sharing,
 * then undoes all of it on stop. The services build a session through forSelected, call start once
 * (with the VPN descriptor in VPN mode) and call stop from onDestroy. start launches two
 * coroutines on the session's own scope, one for the snapshot loop and one for root setup and the
 * exit-address lookup. stop cancels that scope, writes a final snapshot and queues the root
 * cleanup on ServiceManager's scope, with the stopped flag and ROOT_LOCK ordering these steps.
 */
package com.belvetec.ang.service

import android.app.Service
import android.content.Context
import android.os.Process
import android.os.SystemClock
import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.NotificationManager
import com.belvetec.ang.handler.ProxyMgUsage
import com.belvetec.ang.handler.SettingsManager
import com.belvetec.ang.handler.SpeedtestManager
import com.belvetec.ang.root.RootLanSharing
import com.belvetec.ang.root.RootShell
import com.belvetec.ang.root.stopClientSharing
import com.belvetec.ang.ui.mobile.main.MainServiceEvent
import com.belvetec.ang.util.LogUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import libcore.CoreController
import org.json.JSONObject

/**
 * One run of the selected profile: the core stand-in, the traffic snapshot the panel reads, root
 * redirect and sharing, and the shared run state. Both services own one while they run.
 */
internal class CoreSession(
    private val context: Context,
    val guid: String,
    /** Called when the session fails after it has started (root redirect), so the service stops itself. */
    private val onFailed: () -> Unit,
) {
    /**
     * Built from the HTTP port and SOCKS credentials read once at construction, so later settings
     * changes do not reach a running session.
     */
    val core = CoreController(
        SettingsManager.getHttpPort(),
        SettingsManager.getSocksUsername(),
        SettingsManager.getSocksPassword(),
    )
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * rootMode and port are also fixed at construction, so stop removes the same rules that start
     * added even if the settings change in between.
     */
    private val rootMode = SettingsManager.isRootMode()
    private val port = SettingsManager.getHttpPort()
    /**
     * elapsedRealtime at a successful start, written into every snapshot and passed to the usage
     * record; it stays 0 if start failed.
     */
    private var start = 0L
    /**
     * Counters and time of the previous snapshot, from which each tick's rate is computed; the
     * peaks are the highest rates seen in this session.
     */
    private var lastUp = 0L
    private var lastDown = 0L
    private var lastNanos = 0L
    private var upPeak = 0L
    private var downPeak = 0L
    /**
     * Volatile because coroutines on IO threads read it while stop sets it on the caller's thread.
     */
    @Volatile
    private var stopped = false

    companion object {
        /**
         * One lock shared by all sessions, so the redirect scripts of an old session and an
         * overlapping new one never run at the same time.
         */
        private val ROOT_LOCK = Any()

        /**
         * The session for the selected profile, with the running notice shown; null (StartFailed
         * sent, the service stopped) when no stored profile is selected.
         */
        fun forSelected(service: Service): Pair<CoreSession, ProfileItem>? {
            val guid = MmkvManager.getSelectServer().orEmpty()
            val profile = MmkvManager.decodeServerConfig(guid)
            if (profile == null) {
                ServiceManager.emit(MainServiceEvent.StartFailed("No server selected"))
                service.stopSelf()
                return null
            }
            NotificationManager.showRunning(service, profile.remarks)
            return CoreSession(service, guid) { service.stopSelf() } to profile
        }
    }

    /** Starts the core on the configured port; false (with StartFailed sent) when it cannot bind. */
    fun start(tunFd: Int? = null): Boolean {
        // If the core throws, nothing else is set up: there are no ticks and no root steps, and
        // the caller gets false.
        runCatching { core.start() }.onFailure {
            LogUtil.e("mg.proxy.client", "Core start failed", it)
            ServiceManager.emit(MainServiceEvent.StartFailed(it.message ?: it.javaClass.simpleName))
            return false
        }
        // In VPN mode the descriptor is attached only once the core is up.
        tunFd?.let(core::attachTun)
        start = SystemClock.elapsedRealtime()
        lastNanos = System.nanoTime()
        writeTraffic()
        // setActive also moves ProxyMgProbe to a new generation.
        net.active.setActive(true)
        ServiceManager.onSessionStarted(this)
        // Snapshot loop: one writeTraffic per second until stop cancels the scope.
        scope.launch {
            while (isActive) {
                delay(1000)
                writeTraffic()
            }
        }
        // Root setup and the exit-address lookup run off the caller's thread; without root mode
        // only the lookup runs.
        scope.launch {
            if (rootMode) {
                // Under the lock a stop either comes before (nothing is set up) or after (it is undone).
                val result = synchronized(ROOT_LOCK) {
                    if (stopped) return@launch
                    RootShell.runScript(context, "pm_redirect_on.sh", redirectOn())
                }
                if (!result.success) {
                    ServiceManager.emit(MainServiceEvent.StartFailed("Root redirect failed (${result.code}): ${result.output.trim()}"))
                    // onFailed stops the service, whose onDestroy calls stop, and stop runs the
                    // off-script that clears any rules the failed script left behind.
                    onFailed()
                    return@launch
                }
                // Sharing starts only while the session is still running and the setting is on.
                if (!stopped && MmkvManager.decodeSettingsBool("pref_proxy_sharing_enabled")) startSharing()
            }
            // The exit address is known only once traffic leaves through the running core.
            val info = SpeedtestManager.getRemoteIPInfo()
            // The stopped check keeps a lookup that finishes after stop from posting an outdated
            // address.
            if (!stopped && info?.ipAddress != null) {
                // The exit IP stays out of the status line while the options sheet hides it.
                val ip = info.ipAddress.takeUnless { com.belvetec.ang.ui.mobile.main.component.ProxyMgDisplay.hideExitIp }
                ServiceManager.emit(MainServiceEvent.CurrentDelay(listOfNotNull(ip, info.country).joinToString(" · ")))
            }
        }
        return true
    }

    fun stop() {
        // Later calls return at once, so stop runs its steps a single time per session.
        if (stopped) return
        stopped = true
        scope.cancel()
        // A last snapshot makes the session's totals final before the usage entry reads them.
        writeTraffic(final = true)
        core.stop()
        ProxyMgUsage.record(start)
        // Only the current session speaks for the tunnel; an overlapping restart keeps it up.
        if (ServiceManager.current === this) net.active.setActive(false)
        ServiceManager.onSessionStopped(this)
        // Cleanup goes on ServiceManager's scope because this session's scope was just cancelled;
        // the off-script waits for ROOT_LOCK, so it runs after an on-script that is still in
        // progress.
        ServiceManager.scope.launch {
            stopClientSharing()
            if (rootMode) synchronized(ROOT_LOCK) { RootShell.runScript(context, "pm_redirect_off.sh", redirectOff()) }
        }
    }

    /**
     * Synchronized so that the final snapshot from stop and a tick on an IO thread never
     * interleave their reads and writes of the previous values and peaks.
     */
    @Synchronized
    private fun writeTraffic(final: Boolean = false) {
        // A tick that was already under way when the session stopped must not follow the final one.
        if (stopped && !final) return
        val up = core.uplink.get()
        val down = core.downlink.get()
        val nanos = System.nanoTime()
        // Elapsed time is floored at 1 ms so the division stays finite; for example, up going from
        // 2,000,000 to 2,500,000 bytes over 0.5 s gives an upRate of 1,000,000 bytes per second.
        val seconds = ((nanos - lastNanos) / 1e9).coerceAtLeast(0.001)
        val upRate = if (nanos == lastNanos) 0L else ((up - lastUp) / seconds).toLong()
        val downRate = if (nanos == lastNanos) 0L else ((down - lastDown) / seconds).toLong()
        // The previous values advance on every call, the final one included.
        lastUp = up
        lastDown = down
        lastNanos = nanos
        upPeak = maxOf(upPeak, upRate)
        downPeak = maxOf(downPeak, downRate)
        // The stand-in forwards everything itself and has no direct outbound, so direct stays 0.
        val json = JSONObject()
            .put("start", start)
            .put("time", SystemClock.elapsedRealtime())
            .put("up", upRate)
            .put("down", downRate)
            .put("total", up + down)
            .put("upTotal", up)
            .put("downTotal", down)
            .put("directTotal", 0L)
            .put("upPeak", upPeak)
            .put("downPeak", downPeak)
            .put("directUp", 0L)
            .put("directDown", 0L)
        // Each call replaces the stored snapshot as a whole.
        MmkvManager.encodeSettings("proxy_mg_traffic", json.toString())
    }

    /**
     * Keeps LAN clients able to reach the proxy port while the setting stays on; the cleanup runs
     * when [stopClientSharing] cancels the job or the setting is turned off.
     */
    private fun startSharing() {
        // The job runs on ServiceManager's scope rather than the session's, so cancelling the
        // session scope does not end sharing; it is stored where stopClientSharing can reach it.
        RootLanSharing.lanShareJob = ServiceManager.scope.launch {
            val result = RootShell.runScript(context, "pm_share_on.sh", shareOn())
            // On failure the job returns before the try block, so the off-script does not run.
            if (!result.success) {
                LogUtil.w("mg.proxy.client", "LAN sharing failed (${result.code}): ${result.output.trim()}")
                return@launch
            }
            try {
                // Checks the setting every 2 s, so turning sharing off takes effect within about
                // two seconds.
                while (isActive && MmkvManager.decodeSettingsBool("pref_proxy_sharing_enabled")) delay(2000)
            } finally {
                // NonCancellable lets the cleanup run to completion even though the job is being
                // cancelled.
                withContext(NonCancellable) { RootShell.runScript(context, "pm_share_off.sh", shareOff()) }
            }
        }
    }

    // Own traffic (the core's outbound) and loopback are left alone so nothing loops back.
    private fun redirectOn() = """
        iptables -t nat -N PM_REDIRECT 2>/dev/null || iptables -t nat -F PM_REDIRECT || exit 1
        iptables -t nat -A PM_REDIRECT -o lo -j RETURN || exit 1
        iptables -t nat -A PM_REDIRECT -m owner --uid-owner ${Process.myUid()} -j RETURN || exit 1
        iptables -t nat -A PM_REDIRECT -p tcp -j REDIRECT --to-ports $port || exit 1
        iptables -t nat -C OUTPUT -p tcp -j PM_REDIRECT 2>/dev/null || iptables -t nat -A OUTPUT -p tcp -j PM_REDIRECT
    """.trimIndent()

    /**
     * Each command's error is ignored and the script exits 0, so cleanup succeeds even when the
     * rules are absent. The OUTPUT jump is removed first and the chain is flushed before deletion,
     * because iptables will not delete a chain that is still referenced or not empty.
     */
    private fun redirectOff() = """
        iptables -t nat -D OUTPUT -p tcp -j PM_REDIRECT 2>/dev/null
        iptables -t nat -F PM_REDIRECT 2>/dev/null
        iptables -t nat -X PM_REDIRECT 2>/dev/null
        exit 0
    """.trimIndent()

    // The core listens on loopback only, so LAN connections to the port are sent there.
    private fun shareOn() = """
        sysctl -w net.ipv4.conf.all.route_localnet=1 || exit 1
        iptables -t nat -C PREROUTING -p tcp --dport $port -j DNAT --to-destination 127.0.0.1:$port 2>/dev/null ||
            iptables -t nat -A PREROUTING -p tcp --dport $port -j DNAT --to-destination 127.0.0.1:$port
    """.trimIndent()

    /**
     * Deletes the DNAT rule that shareOn added and always exits 0; route_localnet keeps the value
     * shareOn set.
     */
    private fun shareOff() = """
        iptables -t nat -D PREROUTING -p tcp --dport $port -j DNAT --to-destination 127.0.0.1:$port 2>/dev/null
        exit 0
    """.trimIndent()
}
