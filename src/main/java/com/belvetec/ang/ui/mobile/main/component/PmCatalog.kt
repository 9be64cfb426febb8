/*
 * Holds one immutable snapshot of counts, flags and timings; every field defaults to zero or false
 * except stale, which defaults to true.
 */
package com.belvetec.ang.ui.mobile.main.component

internal data class PmCatalog(
    val candidates: Int = 0,
    val reserves: Int = 0,
    val owned: Int = 0,
    val managed: Boolean = false,
    val routeOnline: Boolean = false,
    val ms: Long = 0L,
    val stale: Boolean = true,
    val exits: Int = 0,
    val socks: Int = 0,
    val http: Int = 0,
    val median: Long = 0L,
)
