/*
 * Immutable description of one text field: label, text, line mode and display transformation.
 */
package com.belvetec.ang.ui.mobile.compose

import androidx.compose.ui.text.input.VisualTransformation

data class InputField(
    val label: String,
    val value: String,
    val singleLine: Boolean = true,
    val visualTransformation: VisualTransformation = VisualTransformation.None,
)
