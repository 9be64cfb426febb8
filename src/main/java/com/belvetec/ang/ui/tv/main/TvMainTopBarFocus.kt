/*
 * Keeps one FocusRequester per toolbar action, made once per instance.
 */
package com.belvetec.ang.ui.tv.main

import androidx.compose.ui.focus.FocusRequester

class TvMainTopBarFocus {
    /**
     * Every entry is mapped, so getValue cannot throw.
     */
    private val targets = TvToolbarAction.entries.associateWith { FocusRequester() }

    val start: FocusRequester get() = targets.getValue(TvToolbarAction.Start)

    fun get(action: TvToolbarAction): FocusRequester = targets.getValue(action)
}
