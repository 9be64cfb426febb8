package com.belvetec.ang.dto.entities

/**
 * What SubscriptionInfoParser reads from subscription headers. Despite its name
 * [expireAtMillis] holds Unix seconds: the parser normalises millisecond input to seconds.
 */
data class SubscriptionUsageInfo(
    val uploadBytes: Long = 0L,
    val downloadBytes: Long = 0L,
    val totalBytes: Long = 0L,
    val expireAtMillis: Long = 0L,
    val profileTitle: String? = null,
    val supportUrl: String? = null,
    val webPageUrl: String? = null,
)
