package com.belvetec.ang.ui.mobile.main.component

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import kotlin.math.min

/**
 * Country entry whose lat and lon give a single point, apart from any outline.
 */
data class PmCountry(
    val code: String,
    val name: String,
    val lat: Double,
    val lon: Double,
)

/**
 * The point's place on a w x h map: the projection that ProxyMgTapHandler inverts for its outline
 * hit test (360x180 degrees fit the smaller axis, the centre plus pan is 0/0, north is up).
 */
internal fun PmCountry.pos(zoom: MutableFloatState, pan: MutableState<Offset>, w: Float, h: Float): Offset =
    pmProject(lon.toFloat(), lat.toFloat(), zoom.floatValue, pan.value, w, h)

internal fun pmProject(lon: Float, lat: Float, zoom: Float, pan: Offset, w: Float, h: Float): Offset {
    val scale = min(w / 360f, h / 180f) * zoom
    return Offset(w / 2f + pan.x + lon * scale, h / 2f + pan.y - lat * scale)
}
