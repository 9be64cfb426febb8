/*
 * Lets a TV remote reorder list and grid items. A long press of the activation key puts an item
 * into moving mode in the shared DpadReorderState. Direction keys then ask the item's moveTarget
 * for the next slot and report (from, to) through onMove, and the caller reorders its own data.
 * When the key list changes, rememberSyncedDpadReorderState tells the caller where the moving key
 * now sits, so it can refocus it and scroll with keepDpadReorderItemVisible. Only the item whose
 * key equals movingKey reacts to direction keys.
 */
package com.belvetec.ang.ui.tv.compose

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import android.view.ViewConfiguration

/** Physical D-pad direction of a move; two-column targets map left and right by layout direction. */
enum class DpadReorderDirection { Up, Down, Left, Right }

/**
 * Target index for a move up or down by whole rows of [columns] items. Left and right keep the
 * index. The result may lie outside the list; the caller checks the bounds.
 */
fun verticalDpadReorderTarget(index: Int, direction: DpadReorderDirection, columns: Int = 1): Int =
    when (direction) {
        // Example: index 5 in a two-column grid moves Up to 3 and Down to 7.
        DpadReorderDirection.Up -> index - columns
        DpadReorderDirection.Down -> index + columns
        DpadReorderDirection.Left, DpadReorderDirection.Right -> index
    }

/**
 * One column is the vertical rule with a row size of 1, so index 3 goes Up to 2, and Left or Right
 * give 3, which DpadReorderItem ignores.
 */
fun singleColumnDpadReorderTarget(index: Int, direction: DpadReorderDirection): Int =
    verticalDpadReorderTarget(index, direction)

/**
 * Two-column grid: up and down skip a whole row, left and right swap with the item beside it in
 * the same row. Even indexes are the leading column, which sits on the right in RTL.
 */
fun twoColumnDpadReorderTarget(index: Int, direction: DpadReorderDirection, rtl: Boolean): Int {
    // Example: index 4 is leading. Right in LTR gives 5. Right in RTL points toward the leading
    // side, where 4 already sits, so it stays 4. Index 5 Left in LTR gives 4.
    val leading = index % 2 == 0
    val towardsTrailing = when (direction) {
        DpadReorderDirection.Left -> rtl
        DpadReorderDirection.Right -> !rtl
        else -> return verticalDpadReorderTarget(index, direction, 2)
    }
    return when {
        towardsTrailing && leading -> index + 1
        !towardsTrailing && !leading -> index - 1
        // Already at that edge of the row: a move would wrap into another row, so it stays.
        else -> index
    }
}

/** Which item, by key, is being moved with the D-pad; null when none. */
class DpadReorderState {
    /**
     * Snapshot state, so every item that reads isMoving recomposes when a move starts or stops.
     */
    var movingKey: Any? by mutableStateOf(null)
        private set

    /**
     * The null check keeps an item whose key is null from counting as moving while nothing moves.
     */
    fun isMoving(key: Any?): Boolean = movingKey != null && movingKey == key

    fun start(key: Any) {
        movingKey = key
    }

    fun stop() {
        movingKey = null
    }
}

/**
 * Reorder state that follows [keys]. Each time the keys change while an item is moving, [onSync]
 * gets the moving key and its new position (-1 once it left the list, which also ends the move),
 * so the caller can keep it in view and focused after the list moved it.
 */
@Composable
fun rememberSyncedDpadReorderState(
    keys: List<Any?>,
    onSync: suspend (key: Any?, position: Int) -> Unit,
): DpadReorderState {
    // One state per call site, kept across recompositions; the items of a collection share it.
    val state = remember { DpadReorderState() }
    // The effect restarts only when keys change, so the callback is read through this state to
    // always call the newest onSync.
    val latestOnSync by rememberUpdatedState(onSync)
    LaunchedEffect(keys) {
        val moving = state.movingKey ?: return@LaunchedEffect
        val position = keys.indexOf(moving)
        // The move ends before onSync runs, so a callback that gets -1 already sees no item
        // moving.
        if (position < 0) state.stop()
        // onSync is still called when the key is gone, so the caller can move focus elsewhere.
        latestOnSync(moving, position)
    }
    return state
}

/** One item of a D-pad reorderable collection; [onMove] gets (from, to) indexes. */
class DpadReorderItem(
    val state: DpadReorderState,
    val key: Any,
    val index: Int,
    val itemCount: Int,
    val moveTarget: (Int, DpadReorderDirection) -> Int,
    val onMove: (Int, Int) -> Unit,
) {
    /** Moves one step if the target is inside the list; the key is consumed either way. */
    fun move(direction: DpadReorderDirection) {
        // Example: index 0 moving Up gets -1, which is outside 0 until itemCount, so nothing
        // happens.
        val target = moveTarget(index, direction)
        // A target equal to the index, such as at a row edge, also calls nothing.
        if (target != index && target in 0 until itemCount) onMove(index, target)
    }
}

/**
 * A short press of the activation key selects, a long press starts moving the item. While it
 * moves, direction keys move it, and the activation key or Back drop it in place. Touch clicks
 * still select.
 */
@Composable
fun Modifier.dpadLongPressToMove(item: DpadReorderItem, onSelect: () -> Unit): Modifier {
    // Read through state so the handler always uses the current index and count after the list has
    // moved the item.
    val latestItem by rememberUpdatedState(item)
    // One tracker per item, remembered across recompositions.
    val press = remember { LongPressTracker() }
    return onPreviewKeyEvent { event ->
        val current = latestItem
        val moving = current.state.isMoving(current.key)
        val key = event.key
        when {
            // Activation keys are always consumed here, so later handlers in the chain never see
            // them. Selection happens on KeyUp instead.
            key.isDpadActivationKey() -> {
                val native = event.nativeKeyEvent
                if (event.type == KeyEventType.KeyDown) {
                    // Only the first down of a press restarts the tracker; repeats keep the
                    // original down time.
                    if (native.repeatCount == 0) press.down(native.eventTime)
                    // Held keys repeat; the first repeat after the long-press timeout starts the move.
                    if (!moving && !press.handled && press.isLong(native.eventTime, native.repeatCount)) {
                        press.handled = true
                        current.state.start(current.key)
                    }
                } else if (event.type == KeyEventType.KeyUp && !press.handled) {
                    when {
                        moving -> current.state.stop()
                        // Covers a hold past the timeout that produced no repeat. Example: with a
                        // 500 ms timeout, a release at 600 ms starts the move here.
                        press.isLong(native.eventTime, 0) -> current.state.start(current.key)
                        else -> onSelect()
                    }
                    // Marks the press done. Because the tracker starts as handled, an up whose
                    // down went to another element is ignored.
                    press.handled = true
                }
                true
            }
            // When the item is not moving, the remaining keys go on to normal focus navigation.
            !moving -> false
            // While moving, key ups of the other keys are swallowed too.
            event.type != KeyEventType.KeyDown -> true
            // Back ends the move in place and is consumed, so it does not also navigate back.
            key == Key.Back -> {
                current.state.stop()
                true
            }
            else -> {
                when (key) {
                    Key.DirectionUp -> current.move(DpadReorderDirection.Up)
                    Key.DirectionDown -> current.move(DpadReorderDirection.Down)
                    Key.DirectionLeft -> current.move(DpadReorderDirection.Left)
                    Key.DirectionRight -> current.move(DpadReorderDirection.Right)
                    else -> return@onPreviewKeyEvent false
                }
                // Focus must not leave the moving item, so direction keys stop here.
                true
            }
        }
    }.dpadClickable(onSelect)
}

/**
 * Tracks one press of the activation key from its first down to its up.
 */
private class LongPressTracker {
    private var downTime = 0L
    /**
     * Starts true, so nothing happens until a down is seen.
     */
    var handled = true

    fun down(time: Long) {
        downTime = time
        handled = false
    }

    /**
     * Any repeat counts as long; otherwise the time since the down is compared with the system
     * long-press timeout.
     */
    fun isLong(time: Long, repeatCount: Int): Boolean =
        repeatCount > 0 || time - downTime >= ViewConfiguration.getLongPressTimeout()
}

/** Scrolls only when the item at [index] is not fully inside the viewport. */
suspend fun LazyListState.keepDpadReorderItemVisible(key: Any, index: Int) {
    // The item is left alone when its whole height lies inside the viewport. Otherwise it scrolls
    // with an offset of minus a third of the viewport height, e.g. -300 for 900 px, so the item
    // lands below the top edge.
    val info = layoutInfo
    val item = info.visibleItemsInfo.firstOrNull { it.key == key }
    if (item != null && item.offset >= info.viewportStartOffset &&
        item.offset + item.size <= info.viewportEndOffset
    ) return
    scrollToItem(index, -info.viewportSize.height / 3)
}

/**
 * The grid variant does the same check, using the item's y offset and height.
 */
suspend fun LazyGridState.keepDpadReorderItemVisible(key: Any, index: Int) {
    val info = layoutInfo
    val item = info.visibleItemsInfo.firstOrNull { it.key == key }
    if (item != null && item.offset.y >= info.viewportStartOffset &&
        item.offset.y + item.size.height <= info.viewportEndOffset
    ) return
    scrollToItem(index, -info.viewportSize.height / 3)
}
