package com.belvetec.ang.handler

import com.belvetec.ang.dto.entities.SubscriptionUsageInfo
import com.belvetec.ang.util.Utils
import java.net.URI
import java.net.URLDecoder

/**
 * Parses Xray/v2ray-style usage/info headers (subscription-userinfo, profile-title)
 * and Telegram notification URLs (subscription-support-url, profile-web-page-url).
 *
 * This parser is pure/stateless and does not perform network operations.
 */
object SubscriptionInfoParser {

    /**
     * Length cap applied to sanitized links.
     */
    private const val MAX_URL_LENGTH = 2048

    /** Schemes permitted in any subscription header value. */
    private val SAFE_SCHEMES = setOf("http", "https", "tg")

    /** Official Telegram hosts that identify a Telegram deep-link. */
    private val TELEGRAM_HOSTS = setOf("t.me", "telegram.me", "telegram.dog", "telegram.org")

    /**
     * Parse subscription info from headers.
     *
     * Returns null if no headers are present or none of the fields could be interpreted.
     *
     * @param userInfo value of the `subscription-userinfo` header, or null if absent.
     * @param profileTitle value of the `profile-title` header, or null if absent.
     * @param supportUrl value of the `subscription-support-url` header, or null if absent.
     * @param webPageUrl value of the `profile-web-page-url` header, or null if absent.
     * @param decodeBase64 decoder used when profile-title is prefixed by "base64:".
     */
    fun parse(
        userInfo: String?,
        profileTitle: String?,
        supportUrl: String?,
        webPageUrl: String?,
        decodeBase64: (String) -> String = { Utils.decode(it) },
    ): SubscriptionUsageInfo? {
        val parsedUserInfo = parseUserInfoFields(userInfo)
        val title = decodeTitle(profileTitle, decodeBase64)
        val support = sanitizeLink(supportUrl)
        val webPage = sanitizeLink(webPageUrl)

        // A non-null result means at least one header gave something usable.
        if (parsedUserInfo == null && title == null && support == null && webPage == null) {
            return null
        }

        // Usage fields missing from the header default to 0.
        val upload = parsedUserInfo?.get("upload") ?: 0L
        val download = parsedUserInfo?.get("download") ?: 0L
        val total = parsedUserInfo?.get("total") ?: 0L
        val expire = parsedUserInfo?.get("expire") ?: 0L

        // The expire value is normalized so millisecond input matches second input.
        return SubscriptionUsageInfo(
            uploadBytes = upload,
            downloadBytes = download,
            totalBytes = total,
            expireAtMillis = normalizeExpire(expire),
            profileTitle = title,
            supportUrl = support,
            webPageUrl = webPage,
        )
    }

    /**
     * Return a sanitized [SubscriptionUsageInfo], preferring an explicit web-page URL header
     * while falling back to a caller-provided subscription URL.
     */
    fun withWebPageFallback(
        info: SubscriptionUsageInfo,
        subscriptionUrl: String,
    ): SubscriptionUsageInfo {
        // An explicit web-page header always wins. The fallback itself may be null if the
        // subscription URL fails sanitizing.
        if (info.webPageUrl != null) {
            return info
        }

        val fallbackWebPage = sanitizeLink(subscriptionUrl)
        return info.copy(webPageUrl = fallbackWebPage)
    }

    /**
     * Safely accept an http(s)/tg:// URL, returning null if unsafe or invalid.
     * Specifically blocks javascript:, data:, intent:, content://, file:// and any other scheme
     * outside the allowlist.
     * Also rejects URLs longer than [MAX_URL_LENGTH].
     */
    fun sanitizeLink(raw: String?): String? {
        val trimmed = raw?.trim().orEmpty()
        if (trimmed.isEmpty()) return null
        // Length is checked before parsing, so oversized input never reaches URI.
        if (trimmed.length > MAX_URL_LENGTH) return null

        // URI throws on malformed syntax, and that counts as a rejection.
        val uri = runCatching { URI(trimmed) }.getOrNull() ?: return null
        val scheme = uri.scheme?.lowercase() ?: return null
        if (scheme !in SAFE_SCHEMES) return null

        // tg:// links carry no host, so only the other schemes must have one.
        if (scheme != "tg" && uri.host.isNullOrEmpty()) return null

        // The trimmed input is returned as given, not a re-encoded URI.
        return trimmed
    }

    /**
     * Returns true if the given URL is a Telegram link (tg:// scheme or a known Telegram host).
     */
    fun isTelegramLink(url: String?): Boolean {
        val trimmed = url?.trim().orEmpty()
        // An empty or hostless string has no scheme or host, so it returns false.
        val uri = runCatching { URI(trimmed) }.getOrNull() ?: return false
        val scheme = uri.scheme?.lowercase() ?: return false
        if (scheme == "tg") return true
        // Hosts are matched exactly, so subdomains of the Telegram hosts do not count.
        val host = uri.host?.lowercase() ?: return false
        return host in TELEGRAM_HOSTS
    }

    /**
     * Parse a `key=value; key2=value2` header into a map of non-negative numbers with lowercased keys.
     * Silently drops entries it cannot parse.
     */
    private fun parseUserInfoFields(header: String?): Map<String, Long>? {
        if (header.isNullOrBlank()) return null
        val result = HashMap<String, Long>()
        for (part in header.split(';')) {
            val separatorIndex = part.indexOf('=')
            // Parts without '=' or with an empty key, such as "=5", are skipped.
            if (separatorIndex <= 0) continue
            val key = part.substring(0, separatorIndex).trim().lowercase()
            val value = part.substring(separatorIndex + 1).trim()
            // Decimal values are truncated, so "1.5e9" becomes 1500000000. NaN and Infinity are
            // rejected.
            val numeric = value.toLongOrNull() ?: value.toDoubleOrNull()?.takeIf { it.isFinite() }?.toLong()
            if (numeric != null) {
                // Negative values are clamped to 0, and a repeated key keeps its last value.
                result[key] = numeric.coerceAtLeast(0L)
            }
        }
        return if (result.isEmpty()) null else result
    }

    /**
     * Normalize the expire timestamp.
     *
     * Values >= 1e11 are treated as milliseconds; the rest as seconds.
     */
    private fun normalizeExpire(value: Long): Long {
        // For example, 1800000000000 becomes 1800000000, while 1800000000 is left unchanged.
        return if (value >= MILLIS_THRESHOLD) value / 1000L else value
    }

    /**
     * Decode a base64-prefixed profile-title or a plain value.
     */
    private fun decodeTitle(
        raw: String?,
        decodeBase64: (String) -> String,
    ): String? {
        val value = raw?.trim().orEmpty()
        if (value.isEmpty()) return null

        // The result is trimmed and cut to MAX_TITLE_LENGTH UTF-16 chars. If nothing remains, the
        // title is null.
        val decoded = when {
            // The prefix match ignores case, and the payload is trimmed before decoding.
            value.startsWith(BASE64_PREFIX, ignoreCase = true) ->
                decodeBase64(value.substring(BASE64_PREFIX.length).trim())

            else -> {
                // Percent-encoded titles are URL-decoded, falling back to the raw value.
                if (value.contains('%')) {
                    // URLDecoder also turns '+' into a space. A malformed '%' sequence keeps the
                    // raw title.
                    kotlin.runCatching { URLDecoder.decode(value, "UTF-8") }.getOrDefault(value)
                } else {
                    value
                }
            }
        }

        // Apply title length cap
        return decoded.trim().take(MAX_TITLE_LENGTH).takeIf { it.isNotEmpty() }
    }

    /** Decoded profile-title max length. */
    private const val MAX_TITLE_LENGTH = 100

    /** Threshold distinguishing Unix seconds from milliseconds for expire fields. */
    private const val MILLIS_THRESHOLD = 100_000_000_000L

    /** Prefix on base64-encoded profile titles. */
    private const val BASE64_PREFIX = "base64:"
}
