/*
 * Pairs a code with an ordered list of outline points as offsets.
 */
package com.belvetec.ang.ui.mobile.main.component

import androidx.compose.ui.geometry.Offset

internal data class PmPolygon(
    val code: String,
    val points: List<Offset>,
)
