/*
 * Replaces the shared main activity's content with the TV main screen. It reads the
 * bring-into-view spec already in the composition, wraps it in PixelAlignedBringIntoViewSpec, and
 * provides the wrapper only to the TV screen's subtree. The view model and both callbacks pass
 * through unchanged.
 */
package com.belvetec.ang.ui.tv.main

import androidx.compose.foundation.gestures.LocalBringIntoViewSpec
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import com.belvetec.ang.ui.mobile.main.MainAction
import com.belvetec.ang.ui.mobile.main.MainActivity
import com.belvetec.ang.ui.mobile.main.component.MainDestination
import com.belvetec.ang.vm.MainViewModel
import kotlin.math.roundToInt

/**
 * TV entry for the shared main UI.
 */
class TvMainActivity : MainActivity() {

    @Composable
    override fun MainContent(
        mainViewModel: MainViewModel,
        onAction: (MainAction) -> Unit,
        onNavigate: (MainDestination) -> Unit
    ) {
        val platformScroll = LocalBringIntoViewSpec.current
        // Keyed on the ambient spec, so the wrapper is rebuilt only when the outer spec changes
        // and not on every recomposition.
        val pixelAlignedScroll = remember(platformScroll) {
            PixelAlignedBringIntoViewSpec(platformScroll)
        }

        // Scoped provision: only composables inside TvMainScreen see the wrapped spec.
        CompositionLocalProvider(LocalBringIntoViewSpec provides pixelAlignedScroll) {
            TvMainScreen(
                mainViewModel = mainViewModel,
                onAction = onAction,
                onNavigate = onNavigate
            )
        }
    }
}

/** Rounds a scroll distance to whole pixels. */
fun pixelAlignedScrollDistance(distance: Float): Float = distance.roundToInt().toFloat()
