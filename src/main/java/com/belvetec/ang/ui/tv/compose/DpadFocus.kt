/*
 * Provides Compose helpers for moving and showing focus with a TV remote's D-pad. Left and right
 * keys become logical Previous and Next steps, swapped in right-to-left layouts. Ordered
 * navigation moves to the neighbouring FocusRequester in a list, and up and down are left to
 * callbacks that decide whether the key is consumed. The lazy-list helper returns a request
 * function: when direct focus fails, it scrolls to the item that owns the target, then retries
 * through requestFocusWhenReady. Every key handler reacts only to KeyDown, so the matching KeyUp
 * is never consumed.
 */
package com.belvetec.ang.ui.tv.compose

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * This is the number of focus attempts requestFocusWhenReady makes, one per frame, before it gives
 * up.
 */
private const val TvFocusAttachmentRetryFrames = 30

@Composable
fun <K, T> rememberDpadFocusTargets(keys: List<K>, create: () -> T): Map<K, T> {
    // The store is remembered once, while the snapshot is recomputed only when keys no longer
    // equals the previous list.
    val store = remember { DpadFocusTargets<K, T>() }
    return remember(keys) { store.snapshot(keys, create) }
}

@Composable
fun rememberLazyDpadFocus(
    itemTargets: List<List<FocusRequester>>,
    scrollToItem: suspend (Int) -> Unit,
): (FocusRequester) -> Boolean {
    val scope = rememberCoroutineScope()
    // Maps each requester to the index of the item that holds it, so [[a, b], [c]] gives a→0, b→0,
    // c→1; if a requester appears in several items, the later index overwrites the earlier one.
    val indexMap = remember(itemTargets) {
        buildMap<FocusRequester, Int> {
            itemTargets.forEachIndexed { itemIndex, requesters ->
                requesters.forEach { requester -> put(requester, itemIndex) }
            }
        }
    }
    // The returned lambda is created only once, so it reads the latest map and scroll callback
    // through these state holders instead of capturing stale values.
    val indices = rememberUpdatedState(indexMap)
    val scroll = rememberUpdatedState(scrollToItem)
    return remember {
        var pendingRequest: Job? = null
        // Cancelling the previous job means only the most recent target is scrolled to and
        // retried. The result is true if focus was taken at once or a scroll-and-retry was
        // launched, and false for a target no item owns.
        val request: (FocusRequester) -> Boolean = { target ->
            pendingRequest?.cancel()
            target.requestFocus() || indices.value.containsKey(target).also { supported ->
                if (supported) {
                    pendingRequest = scope.launch {
                        // The map is read again inside the coroutine because it may have changed
                        // since the request; if the target is gone, nothing happens.
                        val itemIndex = indices.value[target] ?: return@launch
                        scroll.value(itemIndex)
                        // After the scroll, the item may not be composed and attached yet, so
                        // focus is retried frame by frame.
                        requestFocusWhenReady(target)
                    }
                }
            }
        }
        request
    }
}

/** Tries each frame until one of the requesters is attached and takes focus, up to the retry limit. */
internal suspend fun requestFocusWhenReady(vararg requesters: FocusRequester): Boolean {
    // Requesters are tried in argument order, and any() stops at the first one that takes focus.
    // With no requesters, this waits all 30 frames and then returns false.
    repeat(TvFocusAttachmentRetryFrames) {
        if (requesters.any(FocusRequester::requestFocus)) return true
        withFrameNanos { }
    }
    return false
}

@Composable
fun Modifier.dpadFocusOutline(
    focusRequester: FocusRequester? = null,
    cornerRadius: Dp = 12.dp,
    focusContainerColor: Color? = null,
    showFocus: Boolean = true,
): Modifier {
    val focusModifier = focusRequester?.let { Modifier.focusRequester(it) } ?: Modifier
    // With showFocus false, only the requester is attached: there is no highlight, no clip and no
    // focus tracking.
    if (!showFocus) return then(focusModifier)

    // Changing this flag recomposes the modifier and swaps focusStyle between the highlight and an
    // empty Modifier.
    var isFocused by remember { mutableStateOf(false) }
    val focusColor = MaterialTheme.colorScheme.primary
    val resolvedFocusContainerColor =
        focusContainerColor ?: MaterialTheme.colorScheme.primaryContainer
    val shape = RoundedCornerShape(cornerRadius)
    val focusStyle = if (isFocused) {
        Modifier
            .background(resolvedFocusContainerColor, shape)
            .border(2.dp, focusColor, shape)
    } else {
        Modifier
    }

    // The background and border use the same shape as the clip, so the highlight's corners match
    // the clipped content.
    return then(focusModifier)
        .onFocusChanged { isFocused = it.isFocused }
        .then(focusStyle)
        .clip(shape)
}

@Composable
fun Modifier.dpadClickable(onClick: () -> Unit): Modifier {
    // indication = null means a click draws no ripple or pressed-state effect.
    val interactionSource = remember { MutableInteractionSource() }
    return clickable(
        interactionSource = interactionSource,
        indication = null,
        onClick = onClick,
    )
}

/**
 * These keys count as the remote's select or OK action.
 */
fun Key.isDpadActivationKey(): Boolean =
    this == Key.DirectionCenter || this == Key.Enter || this == Key.NumPadEnter || this == Key.Spacebar

/**
 * In RTL layouts, Left returns Next and Right returns Previous; keys other than Left and Right
 * return null.
 */
private fun Key.logicalHorizontalDirection(
    isRtl: Boolean,
): DpadHorizontalDirection? = when (this) {
    Key.DirectionLeft -> if (isRtl) DpadHorizontalDirection.Next else DpadHorizontalDirection.Previous
    Key.DirectionRight -> if (isRtl) DpadHorizontalDirection.Previous else DpadHorizontalDirection.Next
    else -> null
}

private fun adjacentDpadFocusIndex(
    currentIndex: Int,
    itemCount: Int,
    direction: DpadHorizontalDirection,
): Int? {
    // indexOfFirst yields -1 when the current requester is not in the list, and that case ends
    // here with null.
    if (currentIndex !in 0 until itemCount) return null
    val targetIndex = when (direction) {
        DpadHorizontalDirection.Previous -> currentIndex - 1
        DpadHorizontalDirection.Next -> currentIndex + 1
    }
    // For three items, Previous from 0 gives -1 and Next from 2 gives 3; both fall outside 0 until
    // 3 and return null.
    return targetIndex.takeIf { it in 0 until itemCount }
}

fun adjacentDpadFocusTarget(
    current: FocusRequester,
    order: List<FocusRequester>,
    direction: DpadHorizontalDirection,
): FocusRequester? {
    // Requesters are matched by identity (===), not by equals.
    val currentIndex = order.indexOfFirst { it === current }
    return adjacentDpadFocusIndex(currentIndex, order.size, direction)?.let(order::get)
}

@Composable
fun Modifier.dpadLogicalHorizontalNavigation(
    onMovePrevious: () -> Unit,
    onMoveNext: () -> Unit,
): Modifier {
    val isRtl = LocalLayoutDirection.current == LayoutDirection.Rtl
    // Left and Right KeyDown events are always consumed once a callback runs, whatever that
    // callback does.
    return onKeyEvent { event ->
        if (event.type != KeyEventType.KeyDown) return@onKeyEvent false
        when (event.key.logicalHorizontalDirection(isRtl)) {
            DpadHorizontalDirection.Previous -> onMovePrevious().let { true }
            DpadHorizontalDirection.Next -> onMoveNext().let { true }
            null -> false
        }
    }
}

@Composable
fun Modifier.dpadOrderedFocusNavigation(
    current: FocusRequester,
    order: List<FocusRequester>,
    onBeforeFirst: (() -> Unit)? = null,
    onAfterLast: (() -> Unit)? = null,
    requestFocus: (FocusRequester) -> Boolean = FocusRequester::requestFocus,
): Modifier {
    fun moveFocus(
        direction: DpadHorizontalDirection,
        onEdge: (() -> Unit)?,
    ) {
        // At either end of the list, or when current is absent from it, onEdge is called if given.
        // Otherwise focus is requested again on current directly, bypassing the requestFocus
        // parameter.
        val target = adjacentDpadFocusTarget(current, order, direction) ?: run {
            onEdge?.invoke() ?: current.requestFocus()
            return
        }
        // The result of requestFocus is ignored; the key has already been treated as handled.
        requestFocus(target)
    }

    return dpadLogicalHorizontalNavigation(
        onMovePrevious = { moveFocus(DpadHorizontalDirection.Previous, onBeforeFirst) },
        onMoveNext = { moveFocus(DpadHorizontalDirection.Next, onAfterLast) },
    )
}

@Composable
fun Modifier.dpadPopupHorizontalNavigation(
    onMovePrevious: (() -> Unit)? = null,
    onMoveNext: (() -> Unit)? = null,
): Modifier {
    // With no callbacks, no key handler is added at all.
    if (onMovePrevious == null && onMoveNext == null) return this
    val isRtl = LocalLayoutDirection.current == LayoutDirection.Rtl
    // As a preview handler, this sees keys before the focused child does. A direction is consumed
    // only when a callback exists for it; otherwise false lets default focus search proceed.
    return onPreviewKeyEvent { event ->
        if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
        when (event.key.logicalHorizontalDirection(isRtl)) {
            DpadHorizontalDirection.Previous -> onMovePrevious
            DpadHorizontalDirection.Next -> onMoveNext
            null -> null
        }?.let { action ->
            action()
            true
        } ?: false
    }
}

@Composable
fun Modifier.dpadBackNavigation(
    enabled: Boolean = true,
    onBack: () -> Unit,
): Modifier {
    if (!enabled) return this
    // Only Back KeyDown is intercepted, before children see it, and the other events pass through.
    return onPreviewKeyEvent { event ->
        if (event.type == KeyEventType.KeyDown && event.key == Key.Back) {
            onBack()
            true
        } else {
            false
        }
    }
}

@Composable
fun Modifier.dpadVerticalFocusNavigation(
    onMoveUp: () -> Boolean,
    onMoveDown: () -> Boolean,
): Modifier = onKeyEvent { event ->
    if (event.type != KeyEventType.KeyDown) return@onKeyEvent false
    // The callback's return value decides whether Up or Down is consumed.
    when (event.key) {
        Key.DirectionUp -> onMoveUp()
        Key.DirectionDown -> onMoveDown()
        else -> false
    }
}

/**
 * Up always returns true, so focus can never leave the top bar upward; Down is consumed according
 * to onMoveDown.
 */
@Composable
fun Modifier.dpadTopBarFocusNavigation(
    current: FocusRequester,
    order: List<FocusRequester>,
    onMoveDown: () -> Boolean,
): Modifier =
    dpadOrderedFocusNavigation(current = current, order = order)
        .dpadVerticalFocusNavigation(onMoveUp = { true }, onMoveDown = onMoveDown)

/**
 * Up is consumed only if previousRow exists and requestFocus succeeds on it. Down is consumed when
 * nextRow is null, and otherwise only if requestFocus on nextRow succeeds.
 */
@Composable
fun Modifier.dpadRowActionNavigation(
    current: FocusRequester,
    order: List<FocusRequester>,
    previousRow: FocusRequester?,
    nextRow: FocusRequester?,
    requestFocus: (FocusRequester) -> Boolean,
    onAfterLast: (() -> Unit)? = null,
): Modifier =
    dpadOrderedFocusNavigation(
        current = current,
        order = order,
        onAfterLast = onAfterLast,
        requestFocus = requestFocus,
    ).dpadVerticalFocusNavigation(
        onMoveUp = { previousRow?.let(requestFocus) == true },
        onMoveDown = { nextRow?.let(requestFocus) ?: true },
    )
