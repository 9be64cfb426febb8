package com.belvetec.ang.dto

/**
 * Answer of an IP API, read with Gson. The services name the address differently, so every
 * known field is nullable and the reader takes the first one that is set.
 */
data class IPAPIInfo(
    var ip: String? = null,
    var clientIp: String? = null,
    var ip_addr: String? = null,
    var query: String? = null,
)
