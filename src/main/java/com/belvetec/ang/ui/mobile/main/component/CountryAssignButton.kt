/*
 * Renders one country row of a lazy list as a full-width text button that assigns that country to
 * a profile. CountryAssignButton.invoke looks up the country by index and wraps it, with the
 * profile and the three shared states, in an AssignProfileAction that serves as the click handler.
 * CountryButtonLabel draws the row text. On click the action writes the code into the stored
 * server config first, then replaces the assigned map and the profiles list, and clears
 * assignProfile last. The caller owns these MutableState holders and reads them to redraw.
 */
package com.belvetec.ang.ui.mobile.main.component

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.belvetec.ang.handler.MmkvManager

class CountryAssignButton(
    private val items: List<PmCountry>,
    private val profile: PmProfile,
    private val assigned: MutableState<MutableMap<String, String>>,
    private val profiles: MutableState<List<PmProfile>>,
    private val assignProfile: MutableState<PmProfile?>,
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        // Indexing throws if index is outside items, so the list must be sized from items.
        val country = items[index]
        // Keyed on profile and country only, so a new action is built just when either changes;
        // the captured states are not keys.
        val action: () -> Unit = remember(profile, country) {
            AssignProfileAction(profile, country, assigned, profiles, assignProfile)
        }
        TextButton(
            onClick = action,
            modifier = Modifier.fillMaxWidth(),
        ) { CountryButtonLabel(country) }
    }
}

/**
 * Assigns the profile to the country. The code is kept on the stored profile itself, where it wins
 * over the geo lookup at every later opening, and the dialog closes.
 */
internal class AssignProfileAction(
    private val profile: PmProfile,
    private val country: PmCountry,
    private val assigned: MutableState<MutableMap<String, String>>,
    private val profiles: MutableState<List<PmProfile>>,
    private val assignProfile: MutableState<PmProfile?>,
) : () -> Unit {
    override fun invoke() {
        // If no config is stored for this guid, the block is skipped and only the in-memory states
        // change.
        MmkvManager.decodeServerConfig(profile.guid)?.let { config ->
            config.countryCode = country.code
            MmkvManager.encodeServerConfig(profile.guid, config)
        }
        // New instances, so the states report the change to their readers.
        assigned.value = assigned.value.toMutableMap().apply { put(profile.guid, country.code) }
        // Only the entry whose guid matches gets a copy with the new code; every other entry keeps
        // its instance.
        profiles.value = profiles.value.map { if (it.guid == profile.guid) it.copy(code = country.code) else it }
        assignProfile.value = null
    }
}

@Composable
internal fun CountryButtonLabel(country: PmCountry) {
    Text(
        text = "${ProxyMgGeo.flag(country.code)} ${country.name}",
        modifier = Modifier.fillMaxWidth(),
    )
}
