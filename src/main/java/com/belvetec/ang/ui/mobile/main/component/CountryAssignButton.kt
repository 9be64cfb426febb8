package com.belvetec.ang.ui.mobile.main.component

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

class CountryAssignButton(
    private val items: List<PmCountry>,
    private val profile: PmProfile,
    private val assigned: MutableState<MutableMap<String, String>>,
    private val profiles: MutableState<List<PmProfile>>,
    private val assignProfile: MutableState<PmProfile?>,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index must fall within items, or the lookup throws.
        val country = items[index]
        // Keyed on profile and country, so a reused row builds a new action instead of assigning
        // an earlier country.
        val action: () -> Unit = remember(profile, country) {
            AssignProfileAction(profile, country, assigned, profiles, assignProfile)
        }
        TextButton(
            onClick = action,
            modifier = Modifier.fillMaxWidth(),
        ) { CountryButtonLabel(country) }
    }
}
