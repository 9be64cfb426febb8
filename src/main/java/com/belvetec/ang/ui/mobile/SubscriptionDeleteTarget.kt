package com.belvetec.ang.ui.mobile

/**
 * Pairs a subscription guid with its name. It is visible only in this file.
 */
private data class SubscriptionDeleteTarget(
    val guid: String,
    val name: String
)
