/*
 * Process start-up, in a fixed order. The MMKV store opens first, then the routing migration runs.
 * The update check is scheduled next, and the idle notification is then set for a stopped tunnel.
 * WorkManager reads its configuration from this class on first use.
 */
package com.belvetec.ang

import android.app.Application
import androidx.work.Configuration
import com.belvetec.ang.handler.NotificationManager
import com.belvetec.ang.handler.ProxyMgOta
import com.belvetec.ang.handler.ProxyMgRoutingMigration
import com.belvetec.ang.util.LogUtil
import com.tencent.mmkv.MMKV

class AngApplication : Application(), Configuration.Provider {
    // No manifest merge here, so androidx.startup never initialises WorkManager; it initialises on
    // first use from this configuration instead.
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        // The store behind MmkvManager must be open before anything reads a setting.
        MMKV.initialize(this)
        // Not wrapped like the scheduling below, so an exception here propagates out of onCreate.
        ProxyMgRoutingMigration.migrate()
        // A failed schedule must not keep the app from starting; the next start schedules again.
        runCatching { ProxyMgOta.schedule(this) }
            .onFailure { LogUtil.e("mg.proxy.client", "Failed to schedule the update check", it) }
        // A new process has no tunnel running, so the idle logo shows from the start if it is on.
        NotificationManager.updateIdleStatus(this, false)
    }
}
