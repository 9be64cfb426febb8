package com.belvetec.ang.dto.entities

import com.belvetec.ang.dto.EConfigType

/**
 * One stored server profile, kept as JSON in the profile store. Every field has a default so
 * Gson builds it through the no-arg constructor and fields missing from older JSON keep theirs.
 */
data class ProfileItem(
    val configType: EConfigType = EConfigType.VMESS,
    var subscriptionId: String = "",
    var remarks: String = "",
    var address: String = "",
    var port: Int = 0,
    // The uuid (VLESS, VMess) or the password (Trojan, Shadowsocks, SOCKS, HTTP).
    var id: String = "",
    var username: String = "",
    // The Shadowsocks cipher or the VMess security.
    var method: String = "",
    var flow: String = "",
    var network: String = "tcp",
    var headerType: String = "",
    var host: String = "",
    var path: String = "",
    // "tls", "reality" or "" for none.
    var security: String = "",
    var sni: String = "",
    var alpn: String = "",
    var fingerprint: String = "",
    var publicKey: String = "",
    var shortId: String = "",
    var spiderX: String = "",
    var serviceName: String = "",
    var alterId: Int = 0,
    // WireGuard: private key, peer pre-shared key, interface address, reserved bytes and MTU.
    var secretKey: String = "",
    var preSharedKey: String = "",
    var localAddress: String = "",
    var reserved: String = "",
    var mtu: Int = 0,
    // Guids of the profiles a proxy chain runs through, in order.
    var members: List<String> = emptyList(),
    // Country the user assigned to the profile in the Locations view.
    var countryCode: String = "",
)
