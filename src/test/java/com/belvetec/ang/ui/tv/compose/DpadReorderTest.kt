/*
 * Checks the TV D-pad reorder helpers: functions that map an index and a direction to a target
 * index, and an item that reports only moves whose target lies inside the list and differs from
 * its own index.
 */
package com.belvetec.ang.ui.tv.compose

import com.belvetec.ang.ui.tv.compose.DpadReorderDirection.Down
import com.belvetec.ang.ui.tv.compose.DpadReorderDirection.Left
import com.belvetec.ang.ui.tv.compose.DpadReorderDirection.Right
import com.belvetec.ang.ui.tv.compose.DpadReorderDirection.Up
import org.junit.Assert.assertEquals
import org.junit.Test

class DpadReorderTest {
    @Test
    fun singleColumnMovesByOneRowAndIgnoresSideKeys() {
        assertEquals(listOf(1, 3, 2, 2), listOf(Up, Down, Left, Right).map { singleColumnDpadReorderTarget(2, it) })
    }

    @Test
    fun twoColumnSwapsWithinARowAndNeverWraps() {
        // LTR: the leading column (even index) is on the left.
        assertEquals(listOf(0, 4, 2, 3), listOf(Up, Down, Left, Right).map { twoColumnDpadReorderTarget(2, it, rtl = false) })
        // In two columns Up and Down move by two indexes, a whole row, while Left and Right only
        // pick a column, so 2 going Left stays at 2.
        assertEquals(listOf(1, 5, 2, 3), listOf(Up, Down, Left, Right).map { twoColumnDpadReorderTarget(3, it, rtl = false) })
        // RTL mirrors the row: left goes from the leading column to the trailing one.
        assertEquals(listOf(3, 2), listOf(Left, Right).map { twoColumnDpadReorderTarget(2, it, rtl = true) })
        assertEquals(listOf(3, 2), listOf(Left, Right).map { twoColumnDpadReorderTarget(3, it, rtl = true) })
    }

    @Test
    fun itemMovesOnlyToTargetsInsideTheList() {
        val moves = mutableListOf<Pair<Int, Int>>()
        fun item(index: Int) = DpadReorderItem(DpadReorderState(), "k", index, 3, ::singleColumnDpadReorderTarget) { from, to ->
            moves += from to to
        }
        // With three items, Up from 0 and Down from 2 fall outside, Left from 1 stays at 1, and
        // only Down from 1 reports 1 to 2.
        item(0).move(Up)
        item(2).move(Down)
        item(1).move(Left)
        item(1).move(Down)
        assertEquals(listOf(1 to 2), moves)
    }
}
