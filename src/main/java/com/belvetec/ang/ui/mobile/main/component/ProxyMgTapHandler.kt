/*
 * Handles taps on the zoomable world map: a double tap enlarges the zoom, and a single tap picks a
 * country, first by the nearest marker and otherwise by the country shape under the finger. A pick
 * writes the code into selected and clears query, which are state shared with the rest of the
 * screen. Zoom and pan are read from their state objects at the moment of each tap.
 */
package com.belvetec.ang.ui.mobile.main.component

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.dp
import kotlin.math.min

internal class ProxyMgTapHandler(
    private val zoom: MutableFloatState,
    private val mapCountries: List<PmCountry>,
    private val local: Map<String, List<PmProfile>>,
    private val pool: Map<String, PmCatalog>,
    private val showCandidates: MutableState<Boolean>,
    private val pan: MutableState<Offset>,
    private val selected: MutableState<String>,
    private val query: MutableState<String>,
    private val world: MutableState<PmWorld>,
) : PointerInputEventHandler {

    override suspend fun PointerInputScope.invoke() = detectTapGestures(
        onDoubleTap = { offset -> zoomIn(zoom = zoom, offset = offset) },
        onTap = { tap -> handleTap(scope = this@invoke, pt = tap) }
    )

    private fun zoomIn(zoom: MutableFloatState, offset: Offset) {
        // Each double tap multiplies the zoom by 1.5, capped at 5; for example, 2 becomes 3 and 4
        // becomes 5, not 6.
        zoom.floatValue = (zoom.floatValue * 1.5f).coerceAtMost(5f)
    }

    // Selects the nearest visible country marker within 18dp of the tap, otherwise the country polygon under it.
    private fun handleTap(scope: PointerInputScope, pt: Offset) {
        val w = scope.size.width.toFloat()
        val h = scope.size.height.toFloat()
        // Only these countries count as markers: those with local profiles, or with a non-stale
        // catalog whose route is online, or that has exits while candidates are shown.
        val candidates = mapCountries.filter { country ->
            local[country.code]?.isNotEmpty() == true ||
                pool[country.code]?.let { !it.stale && (it.routeOnline || showCandidates.value && it.exits > 0) } == true
        }
        val nearest = candidates.minByOrNull { country ->
            (country.pos(zoom = zoom, pan = pan, w = w, h = h) - pt).getDistance()
        }
        if (nearest != null && (nearest.pos(zoom = zoom, pan = pan, w = w, h = h) - pt).getDistance() <= with(scope) { 18.dp.toPx() }) {
            selected.value = nearest.code
            query.value = ""
            return
        }
        // Inverts the map projection: with w=720, h=360 and zoom 1 the scale is 2, so a tap at the
        // centre shifted by pan gives lon 0, lat 0; screen y grows downward, hence the minus.
        val scale = min(w / 360f, h / 180f) * zoom.floatValue
        val lon = (pt.x - pan.value.x - w / 2f) / scale
        val lat = -(pt.y - pan.value.y - h / 2f) / scale
        // Only two-letter codes are matched, and the first containing polygon in list order wins.
        world.value.polygons.firstOrNull { it.code.length == 2 && lat.containsPoint(lon, it) }?.let { poly ->
            selected.value = poly.code
            query.value = ""
        }
    }

    // Ray-casting point-in-polygon test; the receiver is the latitude.
    private fun Float.containsPoint(lon: Float, poly: PmPolygon): Boolean {
        var hit = false
        // j starts at the last point, so the closing edge from the last point back to the first is
        // also tested.
        var j = poly.points.lastIndex
        for (i in poly.points.indices) {
            val a = poly.points[i]
            val b = poly.points[j]
            // The y test keeps only edges that straddle the latitude, which also keeps b.y - a.y
            // nonzero; each such edge crossing east of the point flips hit, so an odd count means
            // inside.
            if ((a.y > this) != (b.y > this) && lon < (b.x - a.x) * (this - a.y) / (b.y - a.y) + a.x) hit = !hit
            j = i
        }
        return hit
    }
}
