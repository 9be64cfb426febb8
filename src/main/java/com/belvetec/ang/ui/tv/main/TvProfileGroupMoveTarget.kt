/*
 * Passes the index and direction straight to verticalDpadReorderTarget and returns its result.
 */
package com.belvetec.ang.ui.tv.main

import com.belvetec.ang.ui.tv.compose.DpadReorderDirection
import com.belvetec.ang.ui.tv.compose.verticalDpadReorderTarget

internal fun tvProfileGroupMoveTarget(index: Int, direction: DpadReorderDirection) =
    verticalDpadReorderTarget(index, direction)
