/*
 * Notice data with a kind and a display time, and a process-wide shared flow that buffers up to 32
 * notices for a collector.
 */
package com.belvetec.ang.handler

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

enum class AppNotificationType { NORMAL, SUCCESS, ERROR, INFO }

data class AppNotificationData(
    val message: String,
    val type: AppNotificationType = AppNotificationType.NORMAL,
    val durationMs: Long = 2500,
)

/**
 * In-app notices: view models post here and AppNotificationBridge shows them in turn. Posting
 * never suspends; notices posted while nothing collects are dropped.
 */
object AppNotificationManager {
    private val _notifications = MutableSharedFlow<AppNotificationData>(extraBufferCapacity = 32)
    val notifications: SharedFlow<AppNotificationData> = _notifications.asSharedFlow()

    fun show(data: AppNotificationData) {
        // tryEmit returns false and drops the notice when a slow collector has left all 32 buffer
        // slots full; the result is not checked.
        _notifications.tryEmit(data)
    }

    fun show(message: String, type: AppNotificationType = AppNotificationType.NORMAL) {
        show(AppNotificationData(message, type))
    }
}
