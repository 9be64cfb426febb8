/*
 * A BringIntoViewSpec decorator: the wrapped spec still chooses where an item should go, and only
 * the distance it returns is adjusted.
 */
package com.belvetec.ang.ui.tv.main

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.gestures.BringIntoViewSpec

/**
 * Rounds the wrapped spec's scroll distance to whole pixels, so focus-driven scrolling never
 * leaves rows at fractional offsets, where outlines and text blur on a TV.
 */
@OptIn(ExperimentalFoundationApi::class)
class PixelAlignedBringIntoViewSpec(
    private val wrapped: BringIntoViewSpec,
) : BringIntoViewSpec {
    /**
     * offset, size and containerSize reach the wrapped spec unchanged; only its result passes
     * through pixelAlignedScrollDistance.
     */
    override fun calculateScrollDistance(offset: Float, size: Float, containerSize: Float): Float =
        pixelAlignedScrollDistance(wrapped.calculateScrollDistance(offset, size, containerSize))
}
