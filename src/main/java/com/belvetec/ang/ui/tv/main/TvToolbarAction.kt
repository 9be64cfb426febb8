package com.belvetec.ang.ui.tv.main

/**
 * visible() keeps declaration order, so reordering entries reorders the toolbar.
 */
enum class TvToolbarAction {
    Start,
    Test,
    Search,
    Add,
    Restart,
    More;

    companion object {
        /** Test is only shown while running. */
        fun visible(isRunning: Boolean) = entries.filter { it != Test || isRunning }
    }
}
