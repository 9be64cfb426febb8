package com.belvetec.ang.ui.mobile.main

/**
 * The delay tests in flight. A newer bulk request replaces the older one, whose late results are
 * then dropped by id.
 */
data class MainTestRequests(
    val bulk: Bulk? = null,
) {
    data class Bulk(
        val id: Long,
        val guids: List<String> = emptyList(),
    )
}
