package com.belvetec.ang.service

import android.content.Context
import android.content.Intent
import android.net.VpnService
import androidx.core.content.ContextCompat
import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.ProxyMgQuality
import com.belvetec.ang.handler.SettingsManager
import com.belvetec.ang.handler.SpeedtestManager
import com.belvetec.ang.ui.mobile.main.MainServiceEvent
import com.belvetec.ang.util.LogUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext

/**
 * Starts and stops the service that runs the selected profile and carries its events to the view
 * models. Only one session runs at a time; [current] is the one whose core answers delay tests.
 */
object ServiceManager {
    private val _events = MutableSharedFlow<MainServiceEvent>(extraBufferCapacity = 64)
    val events: SharedFlow<MainServiceEvent> = _events.asSharedFlow()
    private val _isRunning = MutableStateFlow(false)
    val isRunning: StateFlow<Boolean> = _isRunning.asStateFlow()

    /** Outlives single sessions: LAN sharing and root teardown finish after their service is gone. */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @Volatile
    internal var current: CoreSession? = null
        private set

    /**
     * The consent screen that VPN mode needs before [start], or null when none is needed. The
     * activity launches it and calls [start] on approval.
     */
    fun vpnPrepareIntent(context: Context): Intent? =
        if (usesVpn()) VpnService.prepare(context) else null

    fun start(context: Context) {
        if (MmkvManager.getSelectServer().isNullOrEmpty()) {
            emit(MainServiceEvent.StartFailed("No server selected"))
            return
        }
        if (usesVpn() && VpnService.prepare(context) != null) {
            emit(MainServiceEvent.StartFailed("VPN permission not granted"))
            return
        }
        val service = if (usesVpn()) ProxyMgVpnService::class.java else ProxyMgProxyService::class.java
        runCatching { ContextCompat.startForegroundService(context, Intent(context, service)) }
            .onFailure {
                LogUtil.e("mg.proxy.client", "Failed to start service", it)
                emit(MainServiceEvent.StartFailed(it.message ?: it.javaClass.simpleName))
            }
    }

    fun stop(context: Context) {
        // Stopping both covers a mode change between start and stop.
        context.stopService(Intent(context, ProxyMgVpnService::class.java))
        context.stopService(Intent(context, ProxyMgProxyService::class.java))
    }

    fun restart(context: Context) {
        stop(context)
        start(context)
    }

    /** Times the delay-test URL through the running core; -1 when nothing runs or the request fails. */
    suspend fun testCurrentDelay(): Long = withContext(Dispatchers.IO) {
        val session = current ?: return@withContext -1L
        val ms = session.core.measureDelay(SettingsManager.getDelayTestUrl())
        ProxyMgQuality.record(session.guid, ms)
        MmkvManager.encodeServerTestDelayMillis(session.guid, ms)
        emit(MainServiceEvent.DelayResult(session.guid, ms))
        ms
    }

    /**
     * TCP connect time to the profile's server; works without a running service. The caller
     * stores the result, since it knows the guid and batches bulk results.
     */
    suspend fun testProfileDelay(profile: ProfileItem): Long = withContext(Dispatchers.IO) {
        if (profile.address.isBlank() || profile.port <= 0) -1L
        // A connect under a millisecond measures 0, which every reader takes as "not tested".
        else SpeedtestManager.socketConnectTime(profile.address, profile.port).let { if (it == 0L) 1L else it }
    }

    // Root mode captures traffic with iptables instead of a VPN interface.
    private fun usesVpn() = SettingsManager.isVpnMode() && !SettingsManager.isRootMode()

    internal fun emit(event: MainServiceEvent) {
        _events.tryEmit(event)
    }

    internal fun onSessionStarted(session: CoreSession) {
        current = session
        _isRunning.value = true
        emit(MainServiceEvent.Started)
    }

    internal fun onSessionStopped(session: CoreSession) {
        // A restart may start the next session before the old service is destroyed; only the
        // current one clears the running state.
        if (current !== session) return
        current = null
        _isRunning.value = false
        emit(MainServiceEvent.Stopped)
    }
}
