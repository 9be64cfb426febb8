/*
 * Binds openDrawer to a fixed DrawerState and drawerOrigin holder as a callback that takes the
 * origin.
 */
package com.belvetec.ang.ui.tv.main

import androidx.compose.runtime.MutableState
import androidx.tv.material3.DrawerState

internal class TvMainScreenOpenDrawer(
    private val drawerState: DrawerState,
    private val drawerOrigin: MutableState<TvMainFocusTarget.DrawerOrigin?>,
) : (TvMainFocusTarget.DrawerOrigin) -> Unit {
    /**
     * The origin given at call time goes last, after the two stored values.
     */
    override fun invoke(origin: TvMainFocusTarget.DrawerOrigin) = openDrawer(drawerState, drawerOrigin, origin)
}
