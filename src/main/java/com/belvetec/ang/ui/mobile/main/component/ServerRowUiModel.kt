package com.belvetec.ang.ui.mobile.main.component

import com.belvetec.ang.dto.entities.ProfileItem

/** One row of the server list, prepared by MainViewModel for the phone and TV lists. */
data class ServerRowUiModel(
    val guid: String,
    val remarks: String,
    val profile: ProfileItem,
    // First letter of the profile's subscription, shown only in the all-servers group.
    val subscriptionBadge: String,
    // Address and port.
    val statistics: String,
    val typeDescription: String,
    // 0 = not tested, < 0 = failed.
    val testDelayMillis: Long,
)
