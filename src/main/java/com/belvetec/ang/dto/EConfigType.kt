/*
 * Each profile kind with its stored number and share-link prefix. The numbers skip 8 and 9, and an
 * empty prefix marks the kinds isComplexType reports.
 */
package com.belvetec.ang.dto

/**
 * Profile kinds. [protocolScheme] is the share-link prefix; the complex kinds have none because
 * they cannot be expressed as one link.
 */
enum class EConfigType(val value: Int, val protocolScheme: String) {
    VMESS(1, "vmess://"),
    CUSTOM(2, ""),
    SHADOWSOCKS(3, "ss://"),
    SOCKS(4, "socks://"),
    VLESS(5, "vless://"),
    TROJAN(6, "trojan://"),
    WIREGUARD(7, "wireguard://"),
    HTTP(10, "http://"),
    PROXY_CHAIN(11, ""),
}
