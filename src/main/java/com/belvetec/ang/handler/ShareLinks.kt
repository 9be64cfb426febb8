/*
 * Converts between share-link text and ProfileItem, and imports pasted text into the stores.
 * Parsing splits a link by hand into scheme, user part, host, port, path, query and fragment, and
 * a reader for each kind maps those parts onto profile fields. Writing goes the other way, kind by
 * kind, percent-encoding each part. importText expands base64 blocks into lines, turns
 * subscription URLs into new subscriptions, and passes every other line through parse to
 * encodeServerConfig.
 */
package com.belvetec.ang.handler

import com.belvetec.ang.dto.EConfigType
import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.dto.entities.SubscriptionItem
import com.belvetec.ang.extension.isComplexType
import com.belvetec.ang.util.LogUtil
import com.belvetec.ang.util.Utils
import java.net.URLDecoder
import java.net.URLEncoder
import org.json.JSONObject

/**
 * Share links of the single-link profile kinds, both ways. A link read by [parse] and written
 * back by [toUri] keeps every field its format carries.
 */
object ShareLinks {

    /** A link split into its parts, each percent-decoded. */
    private class Link(
        val scheme: String,
        val userInfo: String?,
        val host: String,
        val port: Int,
        val path: String,
        val query: Map<String, String>,
        val fragment: String,
    ) {
        /**
         * A missing parameter reads as "", the same as the profile defaults.
         */
        fun q(name: String): String = query[name].orEmpty()
    }

    /**
     * URLDecoder throws on an invalid escape such as a lone '%'; the raw text is then kept.
     */
    private fun decodeComponent(text: String): String =
        // '+' stays a plus: links percent-encode spaces, and keys or passwords may hold a '+'.
        runCatching { URLDecoder.decode(text.replace("+", "%2B"), "UTF-8") }.getOrDefault(text)

    /**
     * URLEncoder writes spaces as '+' and a plus as %2B. Switching '+' to %20 agrees with
     * decodeComponent's plus rule, so "a b+c" becomes "a%20b%2Bc" and decodes back unchanged.
     */
    private fun encodeComponent(text: String): String =
        URLEncoder.encode(text, "UTF-8").replace("+", "%20")

    private fun splitLink(line: String): Link? {
        // No "://", or an empty scheme before it, means the text is not a link.
        val schemeEnd = line.indexOf("://")
        if (schemeEnd <= 0) return null
        var rest = line.substring(schemeEnd + 3)
        var fragment = ""
        // The fragment is cut first, so a '?' or '@' inside the remarks cannot be read as a query
        // or a user part.
        rest.indexOf('#').takeIf { it >= 0 }?.let { fragment = decodeComponent(rest.substring(it + 1)); rest = rest.substring(0, it) }
        var query = emptyMap<String, String>()
        // A parameter without '=' maps to "", and a repeated name keeps its last value.
        rest.indexOf('?').takeIf { it >= 0 }?.let { i ->
            query = rest.substring(i + 1).split('&').filter { it.isNotEmpty() }.associate { part ->
                val eq = part.indexOf('=')
                if (eq < 0) decodeComponent(part) to "" else decodeComponent(part.substring(0, eq)) to decodeComponent(part.substring(eq + 1))
            }
            rest = rest.substring(0, i)
        }
        // The first '/' ends the authority, so a non-empty path always starts with '/'.
        val slash = rest.indexOf('/')
        val path = if (slash >= 0) rest.substring(slash) else ""
        val authority = if (slash >= 0) rest.substring(0, slash) else rest
        // lastIndexOf keeps an '@' inside a password in userInfo.
        val at = authority.lastIndexOf('@')
        val userInfo = if (at >= 0) authority.substring(0, at) else null
        val hostPort = authority.substring(at + 1)
        val host: String
        val portText: String
        // Bracketed IPv6 host: the brackets are dropped and the port follows ']'. An unclosed
        // bracket rejects the link.
        if (hostPort.startsWith("[")) {
            val close = hostPort.indexOf(']')
            if (close < 0) return null
            host = hostPort.substring(1, close)
            portText = hostPort.substring(close + 1).removePrefix(":")
        } else {
            // The text after the last ':' is the port. A missing or non-numeric port becomes -1,
            // which parse rejects.
            val colon = hostPort.lastIndexOf(':')
            host = if (colon >= 0) hostPort.substring(0, colon) else hostPort
            portText = if (colon >= 0) hostPort.substring(colon + 1) else ""
        }
        return Link(
            scheme = line.substring(0, schemeEnd).lowercase(),
            userInfo = userInfo,
            host = host,
            port = portText.toIntOrNull() ?: -1,
            path = path,
            query = query,
            fragment = fragment,
        )
    }

    private fun hostPort(profile: ProfileItem): String {
        // Any ':' marks an IPv6 literal, which needs brackets: ::1 with port 443 gives [::1]:443.
        val host = if (profile.address.contains(':')) "[${profile.address}]" else profile.address
        return "$host:${profile.port}"
    }

    /** Query string of the non-empty [params], in the given order. */
    private fun query(vararg params: Pair<String, String>): String =
        params.filter { it.second.isNotEmpty() }.joinToString("&") { "${it.first}=${encodeComponent(it.second)}" }

    /**
     * Remarks become the encoded fragment, and empty remarks add no '#'.
     */
    private fun withRemarks(link: String, profile: ProfileItem): String =
        if (profile.remarks.isEmpty()) link else link + "#" + encodeComponent(profile.remarks)

    /** True for an http(s) line that names a subscription rather than an HTTP proxy. */
    private fun isSubscriptionUrl(line: String): Boolean {
        // Every valid https URL counts as a subscription. Plain http counts only when it does not
        // have the shape of a proxy link.
        val lower = line.lowercase()
        if (lower.startsWith("https://")) return Utils.isValidUrl(line)
        if (!lower.startsWith("http://")) return false
        return Utils.isValidUrl(line) && !isHttpProxyLink(line)
    }

    // An HTTP proxy link is an explicit host and port with nothing behind it but remarks.
    private fun isHttpProxyLink(line: String): Boolean {
        val link = splitLink(line) ?: return false
        return link.scheme == "http" && link.port > 0 && link.host.isNotEmpty() &&
            (link.path.isEmpty() || link.path == "/") && link.query.isEmpty()
    }

    fun parse(line: String, subscriptionId: String = ""): ProfileItem? {
        val text = line.trim()
        return try {
            // Without "://" the fallback is "", so the line falls to the else branch.
            val scheme = text.substringBefore("://", "").lowercase()
            // Every reader's result must have an address and a port in 1..65535 or parse returns
            // null. The group id is set only on accepted profiles.
            when (scheme) {
                "vmess" -> parseVmess(text)
                "vless" -> splitLink(text)?.let { parseStandard(EConfigType.VLESS, it) }
                "trojan" -> splitLink(text)?.let { parseStandard(EConfigType.TROJAN, it) }
                "ss" -> parseShadowsocks(text)
                "socks", "socks5" -> splitLink(text)?.let { parseUserPass(EConfigType.SOCKS, it) }
                "http" -> if (isHttpProxyLink(text)) splitLink(text)?.let { parseUserPass(EConfigType.HTTP, it) } else null
                "wireguard", "wg" -> splitLink(text)?.let { parseWireguard(it) }
                else -> null
            }?.takeIf { it.address.isNotEmpty() && it.port in 1..65535 }?.apply { this.subscriptionId = subscriptionId }
        } catch (e: Exception) {
            // Readers can throw, for example JSONObject on malformed VMess JSON; the line is then
            // logged and skipped as null.
            LogUtil.e("mg.proxy.client", "Failed to parse share link", e)
            null
        }
    }

    // VLESS and Trojan share one query layout.
    private fun parseStandard(type: EConfigType, link: Link): ProfileItem {
        // A Trojan link without a security parameter means TLS, and a VLESS link without one means
        // none. An explicit "none" is stored as "".
        val defaultSecurity = if (type == EConfigType.TROJAN) "tls" else ""
        return ProfileItem(
            configType = type,
            remarks = link.fragment,
            address = link.host,
            port = link.port,
            id = decodeComponent(link.userInfo.orEmpty()),
            flow = link.q("flow"),
            network = link.q("type").ifEmpty { "tcp" },
            headerType = link.q("headerType"),
            host = link.q("host"),
            path = link.q("path"),
            security = (link.query["security"] ?: defaultSecurity).let { if (it == "none") "" else it },
            sni = link.q("sni"),
            alpn = link.q("alpn"),
            fingerprint = link.q("fp"),
            publicKey = link.q("pbk"),
            shortId = link.q("sid"),
            spiderX = link.q("spx"),
            serviceName = link.q("serviceName"),
        )
    }

    /**
     * The body is base64 of a JSON object whose keys are mapped below. Text after '#' is dropped,
     * because the remarks come from "ps".
     */
    private fun parseVmess(text: String): ProfileItem? {
        val body = text.substringAfter("://").substringBefore('#')
        // An empty decode result ends parsing with null before any JSON is built.
        val json = JSONObject(Utils.decode(body).ifEmpty { return null })
        val network = json.optString("net").ifEmpty { "tcp" }
        val path = json.optString("path")
        return ProfileItem(
            configType = EConfigType.VMESS,
            remarks = json.optString("ps"),
            address = json.optString("add"),
            port = json.optString("port").trim().toIntOrNull() ?: 0,
            id = json.optString("id"),
            alterId = json.optString("aid").trim().toIntOrNull() ?: 0,
            method = json.optString("scy").ifEmpty { "auto" },
            network = network,
            headerType = json.optString("type").let { if (it == "none") "" else it },
            host = json.optString("host"),
            // gRPC links carry the service name in "path".
            path = if (network == "grpc") "" else path,
            serviceName = if (network == "grpc") path else "",
            security = json.optString("tls").let { if (it == "none") "" else it },
            sni = json.optString("sni"),
            alpn = json.optString("alpn"),
            fingerprint = json.optString("fp"),
        )
    }

    private fun parseShadowsocks(text: String): ProfileItem? {
        val link = splitLink(text) ?: return null
        if (link.userInfo != null) {
            // SIP002: the user part is base64 of "method:password", or percent-encoded plain text.
            val raw = link.userInfo
            // The base64 reading is used only when it contains ':'; otherwise the percent-decoded
            // text itself is taken as method:password.
            val decoded = Utils.decode(decodeComponent(raw)).takeIf { it.contains(':') } ?: decodeComponent(raw)
            return shadowsocks(link.fragment, link.host, link.port, decoded)
        }
        // Legacy: base64 of "method:password@host:port" with the remarks after '#'.
        val body = text.substringAfter("://").substringBefore('#').substringBefore('?')
        // The legacy body may be percent-encoded around its base64, so it is percent-decoded
        // first.
        val decoded = Utils.decode(decodeComponent(body)).ifEmpty { return null }
        val inner = splitLink("ss://$decoded") ?: return null
        val userInfo = inner.userInfo ?: return null
        return shadowsocks(link.fragment, inner.host, inner.port, userInfo)
    }

    /** Both Shadowsocks forms carry "method:password" for one server. */
    private fun shadowsocks(remarks: String, host: String, port: Int, methodPassword: String) = ProfileItem(
        configType = EConfigType.SHADOWSOCKS,
        remarks = remarks,
        address = host,
        port = port,
        method = methodPassword.substringBefore(':'),
        id = methodPassword.substringAfter(':', ""),
    )

    // SOCKS user parts are often base64 of "user:pass"; plain percent-encoded pairs work too.
    private fun parseUserPass(type: EConfigType, link: Link): ProfileItem {
        val raw = link.userInfo.orEmpty()
        // Only SOCKS tries base64, and only a result containing ':' counts. HTTP user parts are
        // always read as percent-encoded user:pass.
        val base64 = if (type == EConfigType.SOCKS) Utils.decode(raw).takeIf { it.contains(':') } else null
        val user: String
        val pass: String
        if (base64 != null) {
            user = base64.substringBefore(':')
            // Only the first ':' splits, so a password may contain ':', and "user" alone gives an
            // empty password.
            pass = base64.substringAfter(':', "")
        } else {
            user = decodeComponent(raw.substringBefore(':'))
            pass = decodeComponent(raw.substringAfter(':', ""))
        }
        return ProfileItem(
            configType = type,
            remarks = link.fragment,
            address = link.host,
            port = link.port,
            username = user,
            id = pass,
        )
    }

    /**
     * Query names are lowercase here. A non-numeric mtu becomes 0, which toUri then leaves out.
     */
    private fun parseWireguard(link: Link): ProfileItem = ProfileItem(
        configType = EConfigType.WIREGUARD,
        remarks = link.fragment,
        address = link.host,
        port = link.port,
        secretKey = decodeComponent(link.userInfo.orEmpty()),
        publicKey = link.q("publickey"),
        preSharedKey = link.q("presharedkey"),
        localAddress = link.q("address"),
        reserved = link.q("reserved"),
        mtu = link.q("mtu").toIntOrNull() ?: 0,
    )

    /** The share link of [profile], or null for the kinds no link can express. */
    fun toUri(profile: ProfileItem): String? {
        if (profile.configType.isComplexType()) return null
        return when (profile.configType) {
            EConfigType.VLESS, EConfigType.TROJAN -> {
                // VLESS always carries encryption=none, while Trojan's empty value is dropped by
                // query. Empty security is written as "none", which parseStandard turns back into
                // "".
                val params = query(
                    "encryption" to if (profile.configType == EConfigType.VLESS) "none" else "",
                    "flow" to profile.flow,
                    "security" to profile.security.ifEmpty { "none" },
                    "sni" to profile.sni,
                    "alpn" to profile.alpn,
                    "fp" to profile.fingerprint,
                    "pbk" to profile.publicKey,
                    "sid" to profile.shortId,
                    "spx" to profile.spiderX,
                    "type" to profile.network,
                    "headerType" to profile.headerType,
                    "host" to profile.host,
                    "path" to profile.path,
                    "serviceName" to profile.serviceName,
                )
                // The id is percent-encoded, so a password containing '@', ':' or '#' passes
                // splitLink intact.
                withRemarks("${profile.configType.protocolScheme}${encodeComponent(profile.id)}@${hostPort(profile)}?$params", profile)
            }
            EConfigType.VMESS -> {
                // The gRPC service name goes into "path", mirroring parseVmess.
                val grpc = profile.network == "grpc"
                // Port and aid are written as strings; parseVmess reads them with optString and
                // parses the numbers.
                val json = JSONObject()
                    .put("v", "2")
                    .put("ps", profile.remarks)
                    .put("add", profile.address)
                    .put("port", profile.port.toString())
                    .put("id", profile.id)
                    .put("aid", profile.alterId.toString())
                    .put("scy", profile.method.ifEmpty { "auto" })
                    .put("net", profile.network)
                    .put("type", profile.headerType.ifEmpty { "none" })
                    .put("host", profile.host)
                    .put("path", if (grpc) profile.serviceName else profile.path)
                    .put("tls", profile.security)
                    .put("sni", profile.sni)
                    .put("alpn", profile.alpn)
                    .put("fp", profile.fingerprint)
                "vmess://" + Utils.encode(json.toString())
            }
            // Always written in the SIP002 form, with URL-safe base64 of method:password in the
            // user part.
            EConfigType.SHADOWSOCKS ->
                withRemarks("ss://${Utils.encodeUrlSafe("${profile.method}:${profile.id}")}@${hostPort(profile)}", profile)
            EConfigType.SOCKS -> {
                // Credentials are left out only when both are empty. An empty user with a password
                // still gives base64 of ":pass".
                val user = if (profile.username.isEmpty() && profile.id.isEmpty()) "" else Utils.encodeUrlSafe("${profile.username}:${profile.id}") + "@"
                withRemarks("socks://$user${hostPort(profile)}", profile)
            }
            EConfigType.HTTP -> {
                // Percent-encoded rather than base64, matching the non-SOCKS branch of
                // parseUserPass.
                val user = if (profile.username.isEmpty() && profile.id.isEmpty()) "" else "${encodeComponent(profile.username)}:${encodeComponent(profile.id)}@"
                withRemarks("http://$user${hostPort(profile)}", profile)
            }
            EConfigType.WIREGUARD -> {
                // An mtu of 0 means unset and is dropped with the other empty parameters.
                val params = query(
                    "publickey" to profile.publicKey,
                    "presharedkey" to profile.preSharedKey,
                    "address" to profile.localAddress,
                    "reserved" to profile.reserved,
                    "mtu" to if (profile.mtu > 0) profile.mtu.toString() else "",
                )
                withRemarks("wireguard://${encodeComponent(profile.secretKey)}@${hostPort(profile)}?$params", profile)
            }
            else -> null
        }
    }

    /**
     * Imports [text]: share links one per line, or base64 of such lines (as a whole or per
     * line). Profiles are stored in group [subscriptionId]; http(s) subscription URLs become new
     * subscriptions (a URL already subscribed is skipped). Returns (profiles, subscriptions).
     */
    fun importText(text: String, subscriptionId: String): Pair<Int, Int> {
        var profiles = 0
        var subscriptions = 0
        // Existing URLs seed the set, and each new URL is added to it, so a URL repeated in the
        // same text is imported once.
        val knownUrls = MmkvManager.decodeSubscriptions().map { it.second.url }.toMutableSet()
        expandLines(text).forEach { line ->
            if (isSubscriptionUrl(line)) {
                if (knownUrls.add(line)) {
                    // The remarks are the URL's host, or the whole URL when it has no host or URI
                    // rejects it.
                    val host = runCatching { java.net.URI(line).host }.getOrNull().orEmpty()
                    MmkvManager.encodeSubscription("", SubscriptionItem(remarks = host.ifEmpty { line }, url = line))
                    subscriptions++
                }
            } else {
                // Each parsed profile is a new record, because the "" guid draws a new key;
                // importing the same link twice gives two profiles.
                parse(line, subscriptionId)?.let {
                    MmkvManager.encodeServerConfig("", it)
                    profiles++
                }
            }
        }
        return profiles to subscriptions
    }

    // Lines without a scheme are tried as base64 once; what they decode to is split into lines.
    private fun expandLines(text: String, depth: Int = 0): List<String> {
        val lines = text.lines().map { it.trim() }.filter { it.isNotEmpty() }
        // Inside decoded content only lines that look like links are kept and nothing is decoded
        // again, so the recursion goes one level deep.
        if (depth > 0) return lines.filter { it.contains("://") }
        if (lines.none { it.contains("://") }) {
            val decoded = Utils.decode(text)
            if (decoded.contains("://")) return expandLines(decoded, depth + 1)
        }
        // Otherwise each line stands alone: links pass through, other lines are tried as base64,
        // and lines that decode to no link are dropped.
        return lines.flatMap { line ->
            if (line.contains("://")) listOf(line)
            else Utils.decode(line).takeIf { it.contains("://") }?.let { expandLines(it, depth + 1) }.orEmpty()
        }
    }
}
