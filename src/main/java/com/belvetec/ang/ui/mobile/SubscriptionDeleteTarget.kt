package com.belvetec.ang.ui.mobile

/**
 * Pairs a subscription guid with its name, for the delete confirmation of the list screen.
 */
internal data class SubscriptionDeleteTarget(
    val guid: String,
    val name: String
)
