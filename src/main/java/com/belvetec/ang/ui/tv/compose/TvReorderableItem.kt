/*
 * Makes a row of a reorderable list draggable after a long press and styles it by drag state.
 * Starting a drag plays a haptic tick. TvReorderableItem combines an animated shadow, the
 * drag-handle modifier and a border overlay. isMoving outranks isDragging, and it also switches
 * the shape, color, tonal elevation and border.
 */
package com.belvetec.ang.ui.tv.compose

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import sh.calvin.reorderable.ReorderableCollectionItemScope

@Composable
private fun reorderableElevation(isDragging: Boolean, isMoving: Boolean): State<Dp> {
    // isMoving is checked first, so when both flags are true the target is 16.dp, not 4.dp.
    val targetElevation = when {
        isMoving -> 16.dp
        isDragging -> 4.dp
        else -> 0.dp
    }
    // The shadow animates toward its target instead of jumping. The returned State is read through
    // the delegate in TvReorderableItem.
    return animateDpAsState(targetValue = targetElevation, label = "ReorderableElevation")
}

@Composable
private fun Modifier.tvReorderableDragHandle(
    scope: ReorderableCollectionItemScope
): Modifier {
    val hapticFeedback = LocalHapticFeedback.current
    // Keyed on hapticFeedback, so recompositions reuse the same lambda unless the feedback
    // provider changes.
    val onDragStart: (Offset) -> Unit = remember(hapticFeedback) {
        { _ -> hapticFeedback.performHapticFeedback(HapticFeedbackType.GestureThresholdActivate) }
    }
    // longPressDraggableHandle is a member of the item scope, so it is only reachable inside
    // with(scope).
    return with(scope) {
        longPressDraggableHandle(
            onDragStarted = onDragStart
        )
    }
}

@Composable
fun TvReorderableItem(
    scope: ReorderableCollectionItemScope,
    isDragging: Boolean,
    isMoving: Boolean,
    content: @Composable () -> Unit
) {
    val elevation by reorderableElevation(
        isDragging = isDragging,
        isMoving = isMoving,
    )
    // The Surface and the border share this shape, so the outline follows the rounded corners.
    val shape = if (isMoving) RoundedCornerShape(12.dp) else RectangleShape

    Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .tvReorderableDragHandle(scope),
            shape = shape,
            color = if (isMoving) MaterialTheme.colorScheme.secondaryContainer else MaterialTheme.colorScheme.surface,
            tonalElevation = if (isMoving) 8.dp else 0.dp,
            shadowElevation = elevation
        ) {
            content()
        }
        // Drawn after the Surface as a sibling, so the border sits on top of the content.
        // matchParentSize makes it fit the Box.
        if (isMoving) {
            Box(
                modifier = Modifier
                    .matchParentSize()
                    .border(
                        width = 4.dp,
                        color = MaterialTheme.colorScheme.secondary,
                        shape = shape
                    )
            )
        }
    }
}
