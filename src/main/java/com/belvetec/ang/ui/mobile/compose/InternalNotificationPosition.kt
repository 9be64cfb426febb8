package com.belvetec.ang.ui.mobile.compose

/**
 * Placement choices for an in-app notification: bottom, top or center.
 */
enum class InternalNotificationPosition {
    BOTTOM,
    TOP,
    CENTER,
}
