/*
 * Lays out a single country row, with the label taking all the width the profile count leaves
 * over.
 */
package com.belvetec.ang.ui.mobile.main.component

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

// Content of a country entry's text button: flag and name, then the number of local profiles.
@Composable
internal fun ProxyMgCountryRow(
    country: PmCountry,
    local: Map<String, List<PmProfile>>,
) = Row(
    modifier = Modifier.fillMaxWidth(),
    horizontalArrangement = Arrangement.Start,
    verticalAlignment = Alignment.Top
) {
    // weight(1f) gives the label the leftover width, so the count stays at the row's end; with
    // Alignment.Top, a wrapped long name keeps the count level with its first line.
    Text(
        text = "${ProxyMgGeo.flag(country.code)} ${country.name}",
        modifier = Modifier.weight(1f)
    )
    // A code missing from local counts as an empty list, so such a country shows 0 profiles.
    Text(text = "${local[country.code].orEmpty().size} profiles")
}
