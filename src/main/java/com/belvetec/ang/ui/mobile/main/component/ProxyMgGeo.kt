package com.belvetec.ang.ui.mobile.main.component

import android.os.SystemClock
import com.belvetec.ang.handler.SpeedtestManager
import java.net.InetAddress
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import org.json.JSONObject

/**
 * GeoIP enrichment of a host via the ip.kropp.to lookup API.
 *
 *  - The host is resolved and the first public address is looked up; private, loopback,
 *    link-local, multicast, ULA (fc/fd) and CGNAT (100.64/10) addresses are skipped.
 *  - Only ip/providers[].countryCode/isp/asn are read from the response.
 *  - Hard timeouts + single-shot; unknown / failed → null.
 */
object ProxyMgGeo {

    data class Info(val ip: String, val code: String, val isp: String, val asn: String)

    private data class Entry(val value: Info?, val time: Long)

    // Cache the lookup result per host so repeated lookups are instant. Misses (null) are cached
    // too but with a much shorter TTL so a failed lookup is retried on a later call.
    private val cache = ConcurrentHashMap<String, Entry>()
    // Successful mappings are kept for a day; misses are re-checked after a minute.
    private const val TTL_HIT_MS = 86_400_000L
    private const val TTL_MISS_MS = 60_000L
    // At most 3 lookups in flight at once.
    private val permits = Semaphore(3)

    suspend fun get(host: String): Info? = withContext(Dispatchers.IO) {
        // A fresh cached answer needs no permit, so lookups in flight cannot hold it up.
        cache[host]?.let { entry ->
            val ttl = if (entry.value == null) TTL_MISS_MS else TTL_HIT_MS
            if (SystemClock.elapsedRealtime() - entry.time < ttl) return@withContext entry.value
        }
        permits.withPermit {
            // elapsedRealtime is monotonic, so changing the wall clock cannot expire or extend
            // entries.
            val now = SystemClock.elapsedRealtime()
            cache[host]?.let { entry ->
                val ttl = if (entry.value == null) TTL_MISS_MS else TTL_HIT_MS
                if (now - entry.time < ttl) return@withContext entry.value
            }
            // Cancellation is rethrown so the coroutine stops; any other failure (DNS, timeout,
            // bad JSON) becomes a null that is cached as a miss.
            val value = try { lookup(host) } catch (e: CancellationException) { throw e } catch (e: Throwable) { null }
            // Bound the cache (one entry per distinct host) so it can't grow without bound.
            if (cache.size > 2000) cache.clear()
            // The timestamp is taken before the lookup, so the TTL counts from when the lookup
            // started.
            cache[host] = Entry(value, now)
            value
        }
    }

    /**
     * The own exit location: the address the IP API sees through the local proxy, looked up
     * (and cached) like any host. Null when the proxy is off or either step fails.
     */
    suspend fun fetchOwn(): Info? {
        val ip = withContext(Dispatchers.IO) {
            try { SpeedtestManager.getRemoteIPInfo()?.ipAddress } catch (e: CancellationException) { throw e } catch (e: Throwable) { null }
        }
        return ip?.takeIf { it.isNotBlank() }?.let { get(it) }
    }

    private fun lookup(host: String): Info? {
        // Brackets are stripped so "[2001:db8::1]" resolves as an IPv6 literal.
        val ip = InetAddress.getAllByName(host.trim().removePrefix("[").removeSuffix("]"))
            .firstOrNull { a ->
                !a.isAnyLocalAddress && !a.isLoopbackAddress && !a.isLinkLocalAddress &&
                    !a.isSiteLocalAddress && !a.isMulticastAddress &&
                    !(a.hostAddress ?: "").startsWith("fc", true) &&
                    !(a.hostAddress ?: "").startsWith("fd", true) &&
                    !(a.hostAddress ?: "").matches(Regex("100[.](6[4-9]|[7-9][0-9]|1[01][0-9]|12[0-7])[.].*"))
            } ?: return null
        val q = URLEncoder.encode(ip.hostAddress ?: return null, "UTF-8")
        val conn = URL("https://ip.kropp.to/api/lookup?ip=$q").openConnection() as HttpsURLConnection
        conn.connectTimeout = 7_000
        conn.readTimeout = 25_000
        conn.instanceFollowRedirects = false
        return try {
            // Any redirect counts as non-200 and yields null, since redirects are not followed.
            if (conn.responseCode != 200) return null
            val body = conn.inputStream.bufferedReader().use { it.readText() }
            val obj = JSONObject(body)
            // Sanity: the echoed ip must parse to the exact address we asked about.
            if (InetAddress.getByName(obj.optString("ip")) != ip) return null
            val providers = obj.optJSONArray("providers") ?: return null
            // Pick the country code reported by most providers and take isp/asn only from
            // the providers agreeing on it.
            val ps = (0 until providers.length()).mapNotNull { providers.optJSONObject(it) }
                .filter { it.optString("countryCode").matches(Regex("[A-Z]{2}")) }
            // eachCount keeps first-seen order and maxByOrNull keeps the first maximum, so ties go
            // to the country listed first; [US, DE, DE] gives DE.
            val code = ps.groupingBy { it.optString("countryCode") }.eachCount()
                .maxByOrNull { it.value }?.key ?: return null
            val agree = ps.filter { it.optString("countryCode") == code }
            // optString reads a JSON null as the text "null", so that value is skipped like a
            // blank one.
            val isp = agree.map { it.optString("isp") }.firstOrNull { it.isNotBlank() && it != "null" }.orEmpty()
            val asn = agree.map { it.optString("asn") }.firstOrNull { it.isNotBlank() && it != "null" }.orEmpty()
            Info(ip = ip.hostAddress, code = code, isp = isp, asn = asn)
        } finally {
            conn.disconnect()
        }
    }

    /** Clear cached lookups. */
    fun clear() = cache.clear()

    /** Flag emoji from an ISO 3166-1 alpha-2 code (regional-indicator pair). "—" for unknown. */
    fun flag(code: String): String =
        if (code.matches(Regex("[A-Z]{2}"))) code.map { Character.toChars(it - 'A' + 0x1F1E6).concatToString() }.joinToString("")
        else "—"
}
