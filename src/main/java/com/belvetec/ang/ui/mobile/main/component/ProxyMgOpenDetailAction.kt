/*
 * Callback that opens a profile's detail by storing that profile in the shared detail state.
 */
package com.belvetec.ang.ui.mobile.main.component

import androidx.compose.runtime.MutableState

internal class ProxyMgOpenDetailAction(
    private val profile: PmProfile,
    private val detail: MutableState<PmProfile?>,
) : () -> Unit {

    override fun invoke() {
        detail.value = profile
    }
}
