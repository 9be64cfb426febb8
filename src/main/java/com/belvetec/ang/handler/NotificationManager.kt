/*
 * Builds and posts the app's two status-bar notifications on one low-importance channel: the
 * service's foreground notice, and a separate idle notice while the tunnel is down. showRunning
 * and stopRunning swap between the two. Every path catches its own exceptions, so a refused
 * notification never stops the service or the app.
 */
package com.belvetec.ang.handler

import android.app.Notification
import android.app.NotificationChannel
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat
import com.belvetec.ang.R
import com.belvetec.ang.ui.mobile.main.component.ProxyMgDisplay
import com.belvetec.ang.util.LogUtil
import android.app.NotificationManager as SystemNotificationManager

/**
 * The status-bar notifications: the foreground notice while connected and, when the display
 * option asks for it, the logo while disconnected.
 */
object NotificationManager {
    /**
     * One channel and two notification ids. Separate ids let the idle notice be cancelled without
     * touching the foreground one.
     */
    private const val CHANNEL_ID = "proxy_mg_status"
    private const val NOTIFICATION_ID = 1
    private const val IDLE_NOTIFICATION_ID = 2

    private fun manager(context: Context) =
        context.getSystemService(Context.NOTIFICATION_SERVICE) as SystemNotificationManager

    private fun ensureChannel(context: Context) {
        // Before Android 8.0 there are no channels, and NotificationCompat ignores the channel id.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        // Low importance: the notice stays in the status bar without sound or a heads-up.
        manager(context).createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Connection status", SystemNotificationManager.IMPORTANCE_LOW)
        )
    }

    private fun build(context: Context, text: String, ongoing: Boolean): Notification {
        ensureChannel(context)
        // Tapping the notice opens the app's launcher activity. Without one, contentIntent is null
        // and the notice has no tap action.
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)
        val contentIntent = launch?.let {
            // FLAG_IMMUTABLE is required from Android 12 on. FLAG_UPDATE_CURRENT refreshes the
            // extras of an existing intent for request code 0.
            PendingIntent.getActivity(context, 0, it, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        }
        return NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.proxy_mg_stat)
            .setContentTitle(context.applicationInfo.loadLabel(context.packageManager))
            .setContentText(text)
            .setContentIntent(contentIntent)
            .setOngoing(ongoing)
            .setShowWhen(false)
            .setOnlyAlertOnce(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
    }

    /**
     * Shows the logo while disconnected if ProxyMgDisplay.idleStatus is on and removes it
     * otherwise; while running the service's own notification stands in for it.
     */
    fun updateIdleStatus(context: Context, running: Boolean) {
        try {
            // The running flag wins: a running tunnel always cancels the idle notice, whatever the
            // option says.
            if (!running && ProxyMgDisplay.idleStatus) {
                manager(context).notify(IDLE_NOTIFICATION_ID, build(context, "Disconnected", ongoing = true))
            } else {
                manager(context).cancel(IDLE_NOTIFICATION_ID)
            }
        } catch (e: Exception) {
            // Without the notification permission the post fails; the app works on without it.
            LogUtil.e("mg.proxy.client", "Failed to update idle notification", e)
        }
    }

    /** Puts [service] in the foreground with the connected notice, or updates its text. */
    fun showRunning(service: Service, text: String) {
        // The idle notice is cancelled before the service goes foreground, so the two are not
        // shown together.
        updateIdleStatus(service, true)
        try {
            // Calling this again with the same id replaces the text of the notice already shown.
            service.startForeground(NOTIFICATION_ID, build(service, text, ongoing = true))
        } catch (e: Exception) {
            LogUtil.e("mg.proxy.client", "Failed to show running notification", e)
        }
    }

    /** Leaves the foreground and, per the idle option, swaps in the disconnected logo. */
    fun stopRunning(service: Service) {
        try {
            // STOP_FOREGROUND_REMOVE also takes the running notice off the status bar.
            service.stopForeground(Service.STOP_FOREGROUND_REMOVE)
        } catch (e: Exception) {
            LogUtil.e("mg.proxy.client", "Failed to stop foreground", e)
        }
        // Runs after the foreground notice is gone, and also when stopForeground threw.
        updateIdleStatus(service, false)
    }
}
