package com.belvetec.ang.ui.mobile.compose

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.platform.LocalInputModeManager

val LocalEditorFocus = compositionLocalOf<EditorFocus?> { null }

@Composable
fun rememberEditorFocus(fallback: FocusRequester? = null): EditorFocus {
    var targetId by rememberSaveable { mutableStateOf<String?>(null) }
    var keyboardMode by rememberSaveable { mutableStateOf(false) }
    // Captured once, so the restore below uses the saved values, not ones changed by later focus
    // events.
    val initialTargetId = remember { targetId }
    val initialKeyboardMode = remember { keyboardMode }
    val inputMode = LocalInputModeManager.current
    val editorFocus = remember(inputMode) {
        EditorFocus {
            targetId = it
            // Kept so keyboard input mode can be brought back on restore.
            keyboardMode = inputMode.inputMode == InputMode.Keyboard
        }
    }

    LaunchedEffect(editorFocus) {
        // Wait one frame so the focus targets are attached before restoring
        withFrameNanos { }
        // Keyboard mode is set before focus, so the restored field is focused under the same input
        // mode.
        if (initialKeyboardMode) inputMode.requestInputMode(InputMode.Keyboard)
        // The fallback gets focus only when no saved target could be focused.
        if (!editorFocus.restore(initialTargetId)) fallback?.requestFocus()
    }

    return editorFocus
}
