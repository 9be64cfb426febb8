package com.belvetec.ang.ui.tv.main

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridState

/** Scroll state for the single-column list and the double-column grid. */
class TvProfileScrollState(
    val list: LazyListState,
    val grid: LazyGridState,
) {
    /** Scrolls so the item sits a third of the viewport height from the top. */
    suspend fun reveal(index: Int, doubleColumn: Boolean) {
        if (doubleColumn) {
            // A negative offset pushes the item down; a 900px viewport gives -300, placing it
            // 300px below the top.
            grid.scrollToItem(index, -grid.layoutInfo.viewportSize.height / 3)
        } else {
            // Same third-of-viewport offset, computed from the list's own viewport.
            list.scrollToItem(index, -list.layoutInfo.viewportSize.height / 3)
        }
    }
}
