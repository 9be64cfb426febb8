/*
 * Bundles the country points and polygon outlines into one immutable value.
 */
package com.belvetec.ang.ui.mobile.main.component

internal data class PmWorld(
    val countries: List<PmCountry>,
    val polygons: List<PmPolygon>,
)
