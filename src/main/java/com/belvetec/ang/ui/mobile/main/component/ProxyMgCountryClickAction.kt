/*
 * Click callback for a country entry: stores the country's code as the selection, hides the
 * country list and clears the search text.
 */
package com.belvetec.ang.ui.mobile.main.component

import androidx.compose.runtime.MutableState

internal class ProxyMgCountryClickAction(
    private val country: PmCountry,
    private val selected: MutableState<String>,
    private val showCountries: MutableState<Boolean>,
    private val query: MutableState<String>,
) : () -> Unit {

    override fun invoke() {
        selected.value = country.code
        showCountries.value = false
        query.value = ""
    }
}
