package com.belvetec.ang.dto.entities

/** One routing rule: what it matches and the outbound ("proxy", "direct", "block") it sends to. */
data class RulesetItem(
    var remarks: String? = "",
    var ip: List<String>? = null,
    var domain: List<String>? = null,
    var outboundTag: String = "proxy",
    var port: String? = null,
    var network: String? = null,
    var protocol: List<String>? = null,
    var enabled: Boolean = true,
    var locked: Boolean? = false,
)
