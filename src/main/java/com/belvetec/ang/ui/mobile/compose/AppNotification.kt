/*
 * Shows app notifications as one animated card at a time, layered over the rest of the screen.
 * AppNotificationBridge collects AppNotificationManager.notifications into a bounded queue while
 * the lifecycle is resumed. It then moves them one at a time into currentNotification, which
 * AppNotificationHost renders. A card leaves after its durationMs or when tapped, and only a
 * timeout starts a short pause before the next card is taken. Position, offsets and colours are
 * fixed at file level, and CloseButton draws the card's dismiss icon.
 */
package com.belvetec.ang.ui.mobile.compose

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.belvetec.ang.handler.AppNotificationData
import com.belvetec.ang.handler.AppNotificationManager
import com.belvetec.ang.handler.AppNotificationType
import kotlinx.coroutines.delay

/**
 * Gap after a timed-out card before the next one is taken, counted from the moment the card is
 * cleared.
 */
private const val InterNotificationDelayMs = 250L
/**
 * Limit on cards waiting in the queue; the card on screen is not counted, so up to 9 can be held
 * at once.
 */
private const val MaxNotificationQueueSize = 8

/**
 * Static composition local whose default is the AppNotificationManager object itself, so reading
 * it without a provider still yields that manager.
 */
val LocalAppNotification: ProvidableCompositionLocal<AppNotificationManager> =
    staticCompositionLocalOf { AppNotificationManager }

/**
 * Fixed to BOTTOM, so the TOP and CENTER branches below are reached only if this value is changed.
 */
private val GlobalNotificationPosition = InternalNotificationPosition.BOTTOM
private val NotificationTopOffset = 64.dp
private val NotificationBottomOffset = 80.dp

/**
 * ARGB longs sharing the same alpha byte, so every card type has the same translucency; only
 * NORMAL has separate light and dark shades.
 */
private val notificationNormalBgLight = Color(0xD9353A3E)
private val notificationNormalBgDark = Color(0xD94A4F54)
private val notificationSuccessBg = Color(0xD9388E3C)
private val notificationErrorBg = Color(0xD9D50000)
private val notificationInfoBg = Color(0xD93F51B5)

/**
 * Coordinates three pieces of state (the waiting queue, the card on screen and a pausing flag),
 * and the effects below react to changes in them.
 */
@Composable
fun AppNotificationBridge() {
    val lifecycleOwner = LocalLifecycleOwner.current
    val notificationQueue = remember { mutableStateListOf<AppNotificationData>() }
    var currentNotification by remember { mutableStateOf<AppNotificationData?>(null) }

    // Keyed on the owner so collection restarts if it changes; repeatOnLifecycle cancels the
    // collect when the lifecycle drops below RESUMED and starts it again on each resume.
    LaunchedEffect(lifecycleOwner) {
        lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            AppNotificationManager.notifications.collect { notification ->
                // Drop the oldest pending notification once the queue is full
                if (notificationQueue.size >= MaxNotificationQueueSize) {
                    // Example: with 8 waiting and a ninth arriving, the oldest waiting entry is
                    // removed and the new one goes last; the card already on screen is untouched.
                    notificationQueue.removeAt(0)
                }
                notificationQueue.add(notification)
            }
        }
    }

    // Set when a card times out; the next card waits until the pause after it has run, so the
    // exit animation finishes first.
    var pausing by remember { mutableStateOf(false) }
    // Restarts whenever pausing flips; setting it back to false restarts the effect once more, and
    // that run does nothing.
    LaunchedEffect(pausing) {
        if (pausing) {
            delay(InterNotificationDelayMs)
            pausing = false
        }
    }

    // Re-checks after any key changes and takes the queue head only when no card is shown and no
    // pause is running, so cards appear strictly in arrival order.
    LaunchedEffect(notificationQueue.size, currentNotification, pausing) {
        if (currentNotification == null && !pausing && notificationQueue.isNotEmpty()) {
            currentNotification = notificationQueue.removeAt(0)
        }
    }

    // Per-card timer; a zero or negative durationMs passes at once because delay returns
    // immediately for those. Tapping clears the card and cancels this timer before pausing is set,
    // so after a tap the next card can appear with no gap.
    LaunchedEffect(currentNotification) {
        currentNotification?.let { notification ->
            delay(notification.durationMs)
            // Clearing the card cancels this effect, so the pause runs in its own effect above.
            pausing = true
            currentNotification = null
        }
    }

    // The host receives only the current card and never touches the queue.
    AppNotificationHost(
        data = currentNotification,
        onDismiss = { currentNotification = null },
    )
}

/**
 * Renders one card, or nothing when data is null, in a full-size layer; showing and hiding animate
 * with the enter and exit chosen for the position.
 */
@Composable
fun AppNotificationHost(
    data: AppNotificationData?,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // zIndex 999 draws this layer above siblings with lower z in the same parent;
    // BoxWithConstraints supplies maxHeight for the height caps below.
    BoxWithConstraints(
        modifier = modifier
            .fillMaxSize()
            .zIndex(999f),
    ) {
        // Caps follow the available height: with 800dp, the card stops at 480dp and its text area
        // at 400dp, beyond which the text scrolls.
        val maxNotificationCardHeight = maxHeight * 0.60f
        val maxTextScrollHeight = maxHeight * 0.50f
        val density = LocalDensity.current
        // Insets arrive in pixels and are converted with the current density; at density 2.75, a
        // 66px status bar becomes 24dp.
        val statusBarHeightDp = with(density) {
            WindowInsets.statusBars.getTop(this).toDp()
        }
        val navigationBarHeightDp = with(density) {
            WindowInsets.navigationBars.getBottom(this).toDp()
        }
        val alignment = when (GlobalNotificationPosition) {
            InternalNotificationPosition.TOP -> Alignment.TopCenter
            InternalNotificationPosition.CENTER -> Alignment.Center
            InternalNotificationPosition.BOTTOM -> Alignment.BottomCenter
        }
        // Keep the card clear of the system bars
        val containerPadding = when (GlobalNotificationPosition) {
            InternalNotificationPosition.TOP -> Modifier.padding(top = NotificationTopOffset + statusBarHeightDp)
            InternalNotificationPosition.CENTER -> Modifier.padding(horizontal = 16.dp)
            // With BOTTOM and a 48dp navigation bar, the card sits 128dp above the bottom edge.
            InternalNotificationPosition.BOTTOM -> Modifier.padding(bottom = NotificationBottomOffset + navigationBarHeightDp)
        }

        Box(
            modifier = Modifier
                .fillMaxSize()
                .then(containerPadding),
            contentAlignment = alignment,
        ) {
            val enter = when (GlobalNotificationPosition) {
                // Slides by the card's full height: negative so it enters from above for TOP,
                // positive so it enters from below for BOTTOM.
                InternalNotificationPosition.TOP -> slideInVertically { -it } + fadeIn()
                InternalNotificationPosition.CENTER -> scaleIn(initialScale = 0.85f) + fadeIn()
                InternalNotificationPosition.BOTTOM -> slideInVertically { it } + fadeIn()
            }
            val exit = when (GlobalNotificationPosition) {
                InternalNotificationPosition.TOP -> slideOutVertically { -it } + fadeOut()
                InternalNotificationPosition.CENTER -> scaleOut(targetScale = 0.85f) + fadeOut()
                InternalNotificationPosition.BOTTOM -> slideOutVertically { it } + fadeOut()
            }

            AnimatedVisibility(
                visible = data != null,
                enter = enter,
                exit = exit,
            ) {
                data?.let { notif ->
                    val isDark = LocalDarkTheme.current
                    // Colour depends on the type alone, except for NORMAL, which also follows
                    // LocalDarkTheme.
                    val bgColor = when (notif.type) {
                        AppNotificationType.NORMAL ->
                            if (isDark) notificationNormalBgDark else notificationNormalBgLight
                        AppNotificationType.SUCCESS -> notificationSuccessBg
                        AppNotificationType.ERROR -> notificationErrorBg
                        AppNotificationType.INFO -> notificationInfoBg
                    }
                    val textScrollState = rememberScrollState()

                    // Width is 92% of the space, capped at 420dp: 331.2dp on a 360dp screen, 420dp
                    // on a 600dp one. Tapping anywhere on the card dismisses it.
                    Surface(
                        modifier = Modifier
                            .fillMaxWidth(0.92f)
                            .widthIn(max = 420.dp)
                            .heightIn(max = maxNotificationCardHeight)
                            .clickable(onClick = onDismiss),
                        shape = RoundedCornerShape(20.dp),
                        color = bgColor,
                        shadowElevation = 6.dp,
                    ) {
                        Row(
                            modifier = Modifier.padding(horizontal = 18.dp, vertical = 12.dp),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.Top,
                        ) {
                            // weight(1f) gives the text whatever width the 8dp spacer and 24dp
                            // close button leave, and long text scrolls within
                            // maxTextScrollHeight.
                            Box(
                                modifier = Modifier
                                    .weight(1f)
                                    .heightIn(max = maxTextScrollHeight)
                                    .verticalScroll(textScrollState),
                                contentAlignment = Alignment.TopStart,
                            ) {
                                // message is shown through toString; at most 50 lines are laid
                                // out, and anything past them is clipped without an ellipsis.
                                Text(
                                    text = notif.message.toString(),
                                    style = MaterialTheme.typography.bodyMedium.copy(
                                        fontSize = 14.sp,
                                        lineHeight = 19.sp,
                                    ),
                                    color = Color.White,
                                    overflow = TextOverflow.Clip,
                                    maxLines = 50,
                                )
                            }

                            Spacer(modifier = Modifier.width(8.dp))

                            CloseButton(onClick = onDismiss)
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun CloseButton(onClick: () -> Unit) {
    val iconColor = Color.White.copy(alpha = 0.8f)
    // 24dp circular touch target; the clip keeps the click ripple round.
    Box(
        modifier = Modifier
            .size(24.dp)
            .clip(CircleShape)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // Draws an "X" from two diagonal strokes
        Canvas(modifier = Modifier.size(10.dp)) {
            val w = size.width
            val h = size.height
            // Stroke width is converted to pixels inside the draw scope; the round caps extend
            // each line end by half the stroke.
            val stroke = 1.8.dp.toPx()
            // Corner-to-corner lines across the 10dp canvas: first top-left to bottom-right, then
            // top-right to bottom-left.
            drawLine(
                color = iconColor,
                start = Offset(0f, 0f),
                end = Offset(w, h),
                strokeWidth = stroke,
                cap = StrokeCap.Round,
            )
            drawLine(
                color = iconColor,
                start = Offset(w, 0f),
                end = Offset(0f, h),
                strokeWidth = stroke,
                cap = StrokeCap.Round,
            )
        }
    }
}
