/*
 * Adds a thin scrollbar thumb, drawn over the content, to scrollable columns, lazy lists and lazy
 * grids. Each overload turns its state into the share of content visible and the scroll position.
 * drawThumb draws the thumb from those two values. Values are read during drawing, so scrolling
 * redraws the thumb without recomposing.
 */
package com.belvetec.ang.ui.mobile.compose

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

/**
 * One semi-transparent gray thumb color, the same in light and dark themes.
 */
private val thumbColor = Color(0x66888888)

/**
 * Draws a thin thumb at the end edge; fraction is how much of the content is visible and offset
 * where the visible part starts, both 0..1. Nothing is drawn when everything is visible.
 */
private fun ContentDrawScope.drawThumb(fraction: Float, offset: Float) {
    drawContent()
    // The content is always drawn first. Only the thumb is skipped when nothing can scroll.
    if (fraction >= 1f || fraction <= 0f) return
    val width = 3.dp.toPx()
    // The height is at least 24dp so it stays visible on very long content, and no taller than the
    // view. Example: a 1000 px view with fraction 0.01 would give a 10 px thumb, which is raised
    // to 24dp.
    val height = (size.height * fraction).coerceAtLeast(24.dp.toPx()).coerceAtMost(size.height)
    // The thumb's top moves across the space the thumb does not cover. Example: view 1000 px,
    // thumb 200 px, offset 0.5 gives a top of 400 px.
    val top = (size.height - height) * offset.coerceIn(0f, 1f)
    // Drawn on the end edge, which is the left side in right-to-left layouts.
    val left = if (layoutDirection == LayoutDirection.Rtl) 0f else size.width - width
    drawRoundRect(thumbColor, Offset(left, top), Size(width, height), CornerRadius(width / 2))
}

fun Modifier.verticalScrollbar(state: ScrollState): Modifier = drawWithContent {
    // Example: an 800 px view with a maxValue of 1200 gives fraction 800/2000 = 0.4. A value of
    // 600 gives offset 0.5.
    val total = size.height + state.maxValue
    val fraction = if (state.maxValue == 0) 1f else size.height / total
    val offset = if (state.maxValue == 0) 0f else state.value.toFloat() / state.maxValue
    drawThumb(fraction, offset)
}

fun Modifier.verticalScrollbar(state: LazyListState): Modifier =
    itemScrollbar { Triple(state.layoutInfo.visibleItemsInfo.size, state.layoutInfo.totalItemsCount, state.firstVisibleItemIndex) }

fun Modifier.verticalScrollbar(state: LazyGridState): Modifier =
    itemScrollbar { Triple(state.layoutInfo.visibleItemsInfo.size, state.layoutInfo.totalItemsCount, state.firstVisibleItemIndex) }

// A lazy list or grid: the thumb from the visible item count, the item count and the first visible
// index, read while drawing so that scrolling redraws it.
private fun Modifier.itemScrollbar(read: () -> Triple<Int, Int, Int>): Modifier = drawWithContent {
    val (visible, total, first) = read()
    // With no items, or all items on screen, only the content is drawn.
    if (total == 0 || visible >= total) return@drawWithContent drawContent()
    // Example: 50 items, 10 visible, first visible index 20 gives fraction 0.2 and offset 20/40 =
    // 0.5. Visible counts include partly shown items, so the thumb is an estimate.
    drawThumb(visible.toFloat() / total, first.toFloat() / (total - visible).coerceAtLeast(1))
}
