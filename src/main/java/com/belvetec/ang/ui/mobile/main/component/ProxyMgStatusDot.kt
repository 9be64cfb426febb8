/*
 * Draws a small green circle that marks an active connection. Its opacity pulses when
 * ProxyMgDisplay.pulseEnabled is set and stays fully opaque otherwise, and a content description
 * is exposed for accessibility services either way.
 */
package com.belvetec.ang.ui.mobile.main.component

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

@Composable
fun ProxyMgStatusDot(modifier: Modifier = Modifier) {
    // The infinite transition is only created on the pulsing branch; alpha runs from 0.35 to 1 and
    // back, each leg 850 ms, so one full cycle takes 1.7 s.
    val alpha = if (ProxyMgDisplay.pulseEnabled) {
        val transition = rememberInfiniteTransition(label = "PROXY.MG connection")
        val value by transition.animateFloat(
            initialValue = 0.35f,
            targetValue = 1f,
            animationSpec = infiniteRepeatable(
                animation = tween(durationMillis = 850),
                repeatMode = RepeatMode.Reverse
            ),
            label = "connection pulse"
        )
        value
    } else {
        // Without pulsing the dot is fully opaque.
        1f
    }
    Box(
        modifier = modifier
            .size(9.dp)
            .alpha(alpha)
            .background(Color(0xFF45E078), CircleShape)
            .semantics(mergeDescendants = false) {
                // Announced by screen readers whether or not the dot pulses.
                contentDescription = "Connection active"
            }
    )
}
