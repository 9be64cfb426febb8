/*
 * An IconButton with the D-pad focus outline whose tooltip follows focus instead of hover.
 * onFocusChanged stores focus in state, and an effect keyed on that state shows or dismisses the
 * tooltip. With no tooltip text the bare button is emitted, and no tooltip state or effect is
 * created.
 */
package com.belvetec.ang.ui.tv.compose

import androidx.compose.foundation.layout.size
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.Text
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.unit.dp

/**
 * Icon button with the D-pad focus outline. A remote has no hover, so the tooltip text shows
 * while the button holds focus.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TvIconButton(
    painter: Painter,
    contentDescription: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    focusRequester: FocusRequester? = null,
    tooltipText: String? = null,
) {
    var focused by remember { mutableStateOf(false) }
    // Built as a composable lambda, so the same button can be emitted on its own or inside
    // TooltipBox.
    val button = @Composable {
        IconButton(
            onClick = onClick,
            modifier = modifier
                .dpadFocusOutline(focusRequester, cornerRadius = 24.dp)
                .onFocusChanged { focused = it.isFocused },
        ) {
            // The icon is fixed at 24dp, matching the 24dp corner radius of the outline.
            Icon(painter, contentDescription, Modifier.size(24.dp))
        }
    }
    if (tooltipText.isNullOrBlank()) {
        button()
        return
    }
    val tooltipState = rememberTooltipState()
    // Restarts on every focus change; losing focus dismisses the tooltip.
    LaunchedEffect(focused) {
        if (focused) tooltipState.show() else tooltipState.dismiss()
    }
    // focusable = false keeps the tooltip from taking focus away from the button.
    TooltipBox(
        positionProvider = TooltipDefaults.rememberPlainTooltipPositionProvider(),
        tooltip = { PlainTooltip { Text(tooltipText) } },
        state = tooltipState,
        focusable = false,
    ) {
        button()
    }
}
