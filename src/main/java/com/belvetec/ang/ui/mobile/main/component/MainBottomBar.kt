/*
 * Draws the main screen's bottom bar: a rounded track that shows status text and ends in a round
 * button that toggles the service. Tapping the track sends a test action and tapping the button
 * sends a toggle action, both through the single onAction callback. The bar's height comes from
 * the largest text size the bar allows, so two lines always fit. The text shrinks one sp at a time
 * until it fits. While running, a status dot on the button can pulse.
 */
package com.belvetec.ang.ui.mobile.main.component

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.absolutePadding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belvetec.ang.R
import com.belvetec.ang.ui.mobile.compose.colorFabInactiveDark
import com.belvetec.ang.ui.mobile.compose.colorFabInactiveLight
import com.belvetec.ang.ui.mobile.main.MainAction

/**
 * Bottom status bar: a pill-shaped track with the status text at the start and
 * the service toggle FAB at the end.
 */
@Composable
fun MainBottomBar(
    displayText: String,
    isRunning: Boolean,
    isDarkTheme: Boolean,
    onAction: (MainAction) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Survives recomposition; the effect below snaps it back to zero each time isRunning becomes
    // false.
    val rotationAnim = remember { Animatable(0f) }

    // The track is laid out LTR so the FAB stays at the end; the text keeps
    // the ambient layout direction.
    val outerLayoutDirection = LocalLayoutDirection.current

    // Keyed on isRunning, so it restarts only when the running state flips, not on every
    // recomposition.
    LaunchedEffect(isRunning) {
        if (!isRunning) rotationAnim.snapTo(0f)
    }

    // Two lines at the largest size: 14 × 1.3 × 2 = 36.4sp, turned into dp with the current
    // density and font scale, so a larger system font makes the bar taller.
    val twoLineTextHeight = with(LocalDensity.current) {
        (TEXT_MAX_SP * TEXT_LINE_HEIGHT_FACTOR * 2).sp.toDp()
    }
    // At font scale 1 this is max(60dp, 56.4dp) = 60dp; at scale 1.3 the text term, 47.32dp + 20dp
    // = 67.32dp, wins instead.
    val barHeight = maxOf(
        KNOB_SIZE + 4.dp,
        twoLineTextHeight + 20.dp,
    )
    // Gap above and below the button, for example (60 − 56) / 2 = 2dp; it is reused as the end
    // inset so the button sits the same distance from the track's top, bottom and end.
    val fabVerticalPadding = (barHeight - KNOB_SIZE) / 2

    // Caps the width at 480dp and keeps the bar above the system navigation bar before the outer
    // margins are applied.
    Box(
        modifier = modifier.widthIn(max = BAR_MAX_WIDTH)
            .fillMaxWidth()
            .windowInsetsPadding(WindowInsets.navigationBars)
            .padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 14.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // Forces left-to-right so CenterEnd always puts the button on the right, even in
        // right-to-left locales.
        CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(barHeight),
            ) {
                // The shadow is applied before the clip so it is not cut away. The button is drawn
                // later, on top, so taps on it go to the button and not to the track.
                Box(
                    modifier = Modifier
                        .matchParentSize()
                        .shadow(
                            elevation = 3.dp,
                            shape = CircleShape,
                        )
                        .clip(CircleShape)
                        .background(MaterialTheme.colorScheme.surfaceContainerHigh)
                        .clickable { onAction(MainAction.TestCurrentServer) }
                )

                // Restores the caller's direction so the text aligns and wraps correctly for
                // right-to-left scripts.
                CompositionLocalProvider(LocalLayoutDirection provides outerLayoutDirection) {
                    // absolutePadding ignores direction, so the right inset always clears the
                    // button: 56 + 2 + 8 = 66dp at the default height.
                    Box(
                        modifier = Modifier
                            .align(Alignment.CenterStart)
                            .fillMaxWidth()
                            .absolutePadding(
                                left = 20.dp,
                                right = KNOB_SIZE + fabVerticalPadding + 8.dp,
                            ),
                        contentAlignment = Alignment.CenterStart,
                    ) {
                        // Keyed on displayText, so any new text starts again at 14sp instead of
                        // keeping an earlier shrunk size.
                        val fontSize = remember(displayText) { mutableFloatStateOf(TEXT_MAX_SP) }
                        Text(
                            text = displayText,
                            modifier = Modifier.semantics { contentDescription = displayText },
                            textAlign = TextAlign.Start,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 2,
                            onTextLayout = { result: TextLayoutResult ->
                                if (result.hasVisualOverflow && fontSize.floatValue > TEXT_MIN_SP) {
                                    // Each overflowing layout lowers the size by 1sp, which
                                    // triggers a new composition and layout: 14 → 13 → 12 → 11 →
                                    // 10, so at most four extra passes. At 10sp it stops shrinking
                                    // and the ellipsis handles any remaining overflow.
                                    fontSize.floatValue = (fontSize.floatValue - 1f).coerceAtLeast(TEXT_MIN_SP)
                                }
                            },
                            style = MaterialTheme.typography.bodyMedium.copy(
                                fontSize = fontSize.floatValue.sp,
                                lineHeight = (fontSize.floatValue * TEXT_LINE_HEIGHT_FACTOR).sp,
                                lineHeightStyle = LineHeightStyle(
                                    alignment = LineHeightStyle.Alignment.Center,
                                    trim = LineHeightStyle.Trim.None,
                                ),
                            )
                        )
                    }
                }

                // onClick sends only ToggleService; the caller decides whether that starts or
                // stops the service.
                FloatingActionButton(
                    onClick = { onAction(MainAction.ToggleService) },
                    modifier = Modifier
                        .align(Alignment.CenterEnd)
                        .padding(end = fabVerticalPadding)
                        .size(KNOB_SIZE),
                    shape = CircleShape,
                    containerColor = when {
                        // The running color wins over the theme; the theme picks the inactive
                        // color only when stopped.
                        isRunning -> Color(0xFF0C2326)
                        isDarkTheme -> colorFabInactiveDark
                        else -> colorFabInactiveLight
                    },
                ) {
                    // A 48dp frame inside the 56dp button, so the status dot is placed against the
                    // icon, not the button's edge.
                    Box(
                        modifier = Modifier.size(48.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        // Color.Unspecified keeps the drawable's own colors. The spoken label
                        // switches between the start and stop strings.
                        Icon(
                            painter = painterResource(R.drawable.proxy_mg_logo),
                            contentDescription = stringResource(
                                if (isRunning) R.string.acc_stop else R.string.acc_start
                            ),
                            modifier = Modifier
                                .align(Alignment.Center)
                                .size(42.dp),
                            tint = Color.Unspecified
                        )

                        // The status dot pulses only while running with pulsing enabled.
                        val viewAlpha = if (isRunning && ProxyMgDisplay.pulseEnabled) {
                            // Created only in this branch, so the infinite animation leaves
                            // composition and stops once the condition is false.
                            val transition = rememberInfiniteTransition(label = "VPN indicator")
                            // Moves from 0.35 to 1 in 850ms and back again, a full pulse of 1.7
                            // seconds.
                            val alpha by transition.animateFloat(
                                initialValue = 0.35f,
                                targetValue = 1f,
                                animationSpec = infiniteRepeatable(
                                    animation = tween(durationMillis = 850),
                                    repeatMode = RepeatMode.Reverse,
                                ),
                                label = "VPN pulse",
                            )
                            alpha
                        } else {
                            // When not pulsing, the dot is fully opaque.
                            1f
                        }

                        // An 11dp dark disc; the 2dp inner padding leaves a ring around a 7dp
                        // fill.
                        Box(
                            modifier = Modifier
                                .align(Alignment.BottomEnd)
                                .padding(end = 7.dp, bottom = 7.dp)
                                .size(11.dp)
                                .clip(CircleShape)
                                .background(Color(0xFF090B0F))
                                .padding(2.dp)
                        ) {
                            // Alpha comes before the background, so only the 7dp fill fades while
                            // the dark ring stays solid.
                            Box(
                                modifier = Modifier
                                    .matchParentSize()
                                    .clip(CircleShape)
                                    .alpha(viewAlpha)
                                    .background(Color(if (isRunning) 0xFF45E078 else 0xFF9DA4AE)),
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Line height is this multiple of the font size, both in the text style and in the bar height.
 */
private const val TEXT_LINE_HEIGHT_FACTOR = 1.3f
/**
 * Starting size, and the size used to work out the bar's height.
 */
private const val TEXT_MAX_SP = 14f
/**
 * Lower limit for the shrink step; below this, the text is ellipsized.
 */
private const val TEXT_MIN_SP = 10f

/**
 * Diameter of the toggle button; also sets the track's minimum height and the text's right inset.
 */
private val KNOB_SIZE = 56.dp
/**
 * Keeps the bar from stretching across wide screens.
 */
private val BAR_MAX_WIDTH = 480.dp
