/*
 * Wraps closeDrawer on one fixed DrawerState as a no-argument callback object.
 */
package com.belvetec.ang.ui.tv.main

import androidx.tv.material3.DrawerState

internal class TvMainScreenCloseDrawer(
    private val drawerState: DrawerState,
) : () -> Unit {
    override fun invoke() = closeDrawer(drawerState)
}
