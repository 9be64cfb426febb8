/*
 * Tracks focusable editor fields by their position in composition and restores focus to the last
 * focused one when the screen is rebuilt. Each field gets a modifier from target, which registers
 * its FocusRequester and reports focus to a callback. rememberEditorFocus saves the reported id
 * and keyboard mode. After one frame it asks for focus again, falling back to another requester.
 */
package com.belvetec.ang.ui.mobile.compose

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.currentCompositeKeyHashCode
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.platform.LocalInputModeManager

class EditorFocus(private val onFocused: (String) -> Unit) {
    private val targets = mutableMapOf<String, FocusRequester>()

    /**
     * Yields false for a null or unregistered id, or when the request itself is not granted.
     */
    fun restore(id: String?) = targets[id]?.requestFocus() == true

    @Composable
    fun target(requester: FocusRequester = remember { FocusRequester() }): Modifier {
        // The key follows the call's position in composition, so the same field gets the same id
        // after rebuilding, letting a saved id match again.
        val id = currentCompositeKeyHashCode.toString()
        DisposableEffect(id, requester) {
            targets[id] = requester
            // Removes only if the id still maps to this requester, so a newer registration under
            // the same id survives.
            onDispose { targets.remove(id, requester) }
        }
        return Modifier
            .focusRequester(requester)
            .onFocusChanged { if (it.isFocused) onFocused(id) }
    }
}

val LocalEditorFocus = compositionLocalOf<EditorFocus?> { null }

@Composable
fun rememberEditorFocus(fallback: FocusRequester? = null): EditorFocus {
    var targetId by rememberSaveable { mutableStateOf<String?>(null) }
    var keyboardMode by rememberSaveable { mutableStateOf(false) }
    // Saved values are captured once; later focus changes update the saved state but not what the
    // launched restore uses.
    val initialTargetId = remember { targetId }
    val initialKeyboardMode = remember { keyboardMode }
    val inputMode = LocalInputModeManager.current
    val editorFocus = remember(inputMode) {
        EditorFocus {
            targetId = it
            keyboardMode = inputMode.inputMode == InputMode.Keyboard
        }
    }

    LaunchedEffect(editorFocus) {
        // Wait one frame so the focus targets are attached before restoring
        withFrameNanos { }
        if (initialKeyboardMode) inputMode.requestInputMode(InputMode.Keyboard)
        // The fallback is used only when no saved target takes focus.
        if (!editorFocus.restore(initialTargetId)) fallback?.requestFocus()
    }

    return editorFocus
}
