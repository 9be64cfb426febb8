package com.belvetec.ang.ui.mobile.main.component

/**
 * Country entry whose lat and lon give a single point, apart from any outline.
 */
internal data class PmCountry(
    val code: String,
    val name: String,
    val lat: Double,
    val lon: Double,
)
