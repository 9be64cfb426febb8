package com.belvetec.ang.ui.mobile.compose

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.currentCompositeKeyHashCode
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged

class EditorFocus(private val onFocused: (String) -> Unit) {
    private val targets = mutableMapOf<String, FocusRequester>()

    /**
     * False when id is null, has no registered target, or the focus request fails.
     */
    fun restore(id: String?) = targets[id]?.requestFocus() == true

    @Composable
    fun target(requester: FocusRequester = remember { FocusRequester() }): Modifier {
        // The composite key hash stays the same for this call site across recomposition and
        // recreation, so a saved id finds the same field again.
        val id = currentCompositeKeyHashCode.toString()
        DisposableEffect(id, requester) {
            targets[id] = requester
            // Removes the entry only while it still maps to this requester, so a newer
            // registration under the same id is kept.
            onDispose { targets.remove(id, requester) }
        }
        return Modifier
            .focusRequester(requester)
            .onFocusChanged { if (it.isFocused) onFocused(id) }
    }
}
