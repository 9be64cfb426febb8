/*
 * Android service that runs one CoreSession without a VPN interface, starting it on the first
 * start command and stopping it when the service is destroyed.
 */
package com.belvetec.ang.service

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.belvetec.ang.handler.NotificationManager

/**
 * Proxy-only mode (and root mode): runs the selected profile's core without a VPN interface, so
 * only apps that use the local HTTP proxy (or the root redirect) go through it.
 */
class ProxyMgProxyService : Service() {
    private var session: CoreSession? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A start command that arrives while a session runs is ignored, and the running session is
        // kept.
        if (session != null) return START_NOT_STICKY
        val next = CoreSession.forSelected(this)?.first ?: return START_NOT_STICKY
        // A failed start has already sent StartFailed.
        if (!next.start()) {
            stopSelf()
            return START_NOT_STICKY
        }
        session = next
        // The service is sticky only once the core is running.
        return START_STICKY
    }

    override fun onDestroy() {
        // The session stops before the running notice is removed.
        session?.stop()
        session = null
        // Leaves the foreground and shows the idle logo if that display option is on.
        NotificationManager.stopRunning(this)
        super.onDestroy()
    }
}
