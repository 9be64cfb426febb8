/*
 * Renames stored routing ruleset remarks from legacy titles to English ones in one pass over the
 * saved list.
 */
package com.belvetec.ang.handler

object ProxyMgRoutingMigration {
    // Maps legacy Chinese ruleset titles stored in user data to English names.
    private val names = mapOf(
        "阻断udp443" to "Block UDP 443 (QUIC)",
        "代理Google" to "Route Google through proxy",
        "绕过局域网IP" to "Local network IPs — direct",
        "绕过局域网域名" to "Local network domains — direct",
        "绕过中国公共DNSIP" to "China public DNS IPs — direct",
        "绕过中国公共DNS域名" to "China public DNS domains — direct",
        "绕过中国IP" to "China IPs — direct",
        "绕过中国域名" to "China domains — direct",
        "代理GFW" to "Restricted domains — proxy",
        "代理IP" to "Selected IPs — proxy",
        "代理海外公共DNSIP" to "International DNS IPs — proxy",
        "代理海外公共DNS域名" to "International DNS domains — proxy",
        "最终代理" to "Default route — proxy",
        "最终直连" to "Default route — direct",
        "绕过bittorrent" to "BitTorrent — direct",
    )

    fun migrate() {
        val rules = MmkvManager.decodeRoutingRulesets() ?: return
        var changed = false
        // Only exact matches are renamed; unknown or already-English remarks stay as they are, so
        // running this again changes nothing.
        rules.forEach { rule -> names[rule.remarks]?.let { rule.remarks = it; changed = true } }
        // Storage is rewritten only when something was renamed; if no rulesets are stored at all,
        // the method has already returned.
        if (changed) MmkvManager.encodeRoutingRulesets(rules)
    }
}
