/*
 * Binds closeSearch to a fixed action handler and showSearch state as a no-argument callback.
 */
package com.belvetec.ang.ui.tv.main

import androidx.compose.runtime.MutableState
import com.belvetec.ang.ui.mobile.main.MainAction

internal class TvMainScreenCloseSearch(
    private val onAction: (MainAction) -> Unit,
    private val showSearch: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Every call passes the same stored pair.
     */
    override fun invoke() = closeSearch(onAction, showSearch)
}
