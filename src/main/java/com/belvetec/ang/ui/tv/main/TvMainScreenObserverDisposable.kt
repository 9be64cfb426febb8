/*
 * Supplies a DisposableEffect result that removes the stored observer from the owner's lifecycle
 * on disposal.
 */
package com.belvetec.ang.ui.tv.main

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class TvMainScreenObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    /**
     * Compose calls this when the effect leaves composition or restarts.
     */
    override fun dispose() = lifecycleOwner.lifecycle.removeObserver(observer)
}
