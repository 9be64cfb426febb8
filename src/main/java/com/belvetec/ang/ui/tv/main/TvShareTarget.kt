/*
 * Groups a profile with its focus origin and a nullable neighbor.
 */
package com.belvetec.ang.ui.tv.main

import com.belvetec.ang.dto.entities.ProfileItem

internal data class TvShareTarget(
    val profile: ProfileItem,
    val origin: TvMainFocusTarget.Profile,
    val neighbor: String?,
)
