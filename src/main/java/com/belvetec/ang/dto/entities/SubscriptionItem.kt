/*
 * A stored subscription: where its server list comes from, how imported servers are filtered,
 * chained and labelled, and the usage read at its last update.
 */
package com.belvetec.ang.dto.entities

data class SubscriptionItem(
    var remarks: String = "",
    var url: String = "",
    var enabled: Boolean = true,
    var userAgent: String = "",
    // Guids of profiles a subscription's servers are chained behind or in front of.
    var prevProfile: String = "",
    var nextProfile: String = "",
    // Regular expression the remarks of imported servers must match.
    var filter: String = "",
    var lastUpdated: Long = 0,
    // Usage and links parsed from the headers of the last update.
    var usage: SubscriptionUsageInfo? = null,
)
