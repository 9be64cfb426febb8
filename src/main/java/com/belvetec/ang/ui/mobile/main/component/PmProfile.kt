/*
 * Holds one profile's guid, name, code, protocol, ms and public flag; quality falls back to a
 * default-constructed ProxyMgQuality.Quality.
 */
package com.belvetec.ang.ui.mobile.main.component

import com.belvetec.ang.handler.ProxyMgQuality

data class PmProfile(
    val guid: String,
    val name: String,
    val code: String,
    val protocol: String,
    val ms: Long,
    val public: Boolean,
    val quality: ProxyMgQuality.Quality = ProxyMgQuality.Quality(),
)
