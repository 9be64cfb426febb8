/*
 * Checks where traffic exits by fetching two IP-reporting pages through the local HTTP proxy only,
 * then reading the exit IP and country from each answer. A generation counter, bumped on every
 * service start and stop, decides together with the selected guid whether a run still describes
 * the live connection. A stale run returns an empty list. Requests run one after another on the IO
 * dispatcher, and every failure becomes a Result with an error text instead of an exception.
 */
package com.belvetec.ang.handler

import com.belvetec.ang.ui.mobile.main.component.TrafficAccounting
import com.belvetec.ang.util.HttpUtil
import java.net.HttpURLConnection
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Connection verification: HTTPS requests made only through the local HTTP proxy (no direct
 * fallback) to the KROPP.TO lookup and the Cloudflare trace. Each result carries the time the
 * request took and the exit IP and country that the service saw.
 */
object ProxyMgProbe {
    /**
     * Service names: run matches them against the set it is given, and Result.service reports
     * them.
     */
    const val KROPP = "KROPP.TO"
    const val CLOUDFLARE = "Cloudflare"

    // The endpoints are settings so another service (or a local test server) can stand in.
    const val KEY_KROPP_URL = "pm_probe_kropp_url"
    const val KEY_CF_URL = "pm_probe_cf_url"
    // Without an ip parameter the lookup answers for the address the request came from.
    const val DEFAULT_KROPP_URL = "https://ip.kropp.to/api/lookup"
    const val DEFAULT_CF_URL = "https://www.cloudflare.com/cdn-cgi/trace"

    private const val TIMEOUT_MS = 10_000

    /**
     * One outcome of a probe. error is null on success, and ms is the elapsed time even for a
     * failure (0 when no request was sent). ip and country are null when not read.
     */
    data class Result(
        val service: String,
        val error: String?,
        val ms: Long,
        val ip: String?,
        val country: String?,
    )

    /**
     * Counts service state changes. A run compares the value it started with against the current
     * one to notice a restart in between.
     */
    private val serviceGeneration = AtomicLong(0)

    /** Called on every service start and stop; results of probes from before are then stale. */
    fun onServiceStateChanged() {
        serviceGeneration.incrementAndGet()
    }

    /** The current connection's generation while [running]; -1 (never current) otherwise. */
    fun generation(running: Boolean): Long = if (running) serviceGeneration.get() else -1L

    /** Probes [services] (by name) on the selected server, keeping results of this connection only. */
    suspend fun run(services: Set<String>): List<Result> {
        // Captured once at the start; the lambda compares it at every check, so any start or stop
        // after this point makes the run stale.
        val generation = generation(true)
        return probe(
            MmkvManager.getSelectServer(),
            KROPP in services,
            CLOUDFLARE in services,
            { generation(true) == generation },
            TrafficAccounting.Skip,
        )
    }

    /**
     * Runs the chosen requests one after the other. Once [stillCurrent] turns false or another
     * server than [guid] is selected, the results no longer describe this connection and an empty
     * list is returned.
     */
    suspend fun probe(
        guid: String?,
        useKropp: Boolean,
        useCf: Boolean,
        stillCurrent: () -> Boolean,
        accounting: TrafficAccounting,
    ): List<Result> = withContext(Dispatchers.IO) {
        // Checked before each request and once at the end, so the results of a connection that
        // changed midway are discarded as a whole.
        val current = { stillCurrent() && MmkvManager.getSelectServer() == guid }
        val results = mutableListOf<Result>()
        if (useKropp) {
            if (!current()) return@withContext emptyList()
            // A missing or blank endpoint setting falls back to the default URL.
            results += request(KROPP, MmkvManager.decodeSettingsString(KEY_KROPP_URL)?.takeIf { it.isNotBlank() } ?: DEFAULT_KROPP_URL, ::parseKropp)
            // Throws when the coroutine was cancelled during the blocking request, so a cancelled
            // run does not start the next request.
            ensureActive()
        }
        if (useCf) {
            if (!current()) return@withContext emptyList()
            results += request(CLOUDFLARE, MmkvManager.decodeSettingsString(KEY_CF_URL)?.takeIf { it.isNotBlank() } ?: DEFAULT_CF_URL, ::parseTrace)
            ensureActive()
        }
        // The final check catches a change during the last request.
        if (current()) results else emptyList()
    }

    private fun request(service: String, url: String, parse: (String) -> Pair<String?, String?>): Result {
        val httpPort = SettingsManager.getHttpPort()
        // A port of 0 or less means no local proxy. Nothing is sent, and the result carries the
        // error with 0 ms.
        if (httpPort <= 0) return Result(service, "No local proxy port", 0, null, null)
        // Timing starts before the connection opens, so ms covers connecting through the proxy and
        // reading the body.
        val start = System.nanoTime()
        var conn: HttpURLConnection? = null
        return try {
            conn = HttpUtil.openConnection(url, TIMEOUT_MS, httpPort, SettingsManager.getSocksUsername(), SettingsManager.getSocksPassword())
            // Redirects are not followed, so a 3xx answer is reported as "HTTP 3xx" instead of
            // fetching another host.
            conn.instanceFollowRedirects = false
            val code = conn.responseCode
            // Only a 200 body is read; any other code yields an "HTTP <code>" error with no IP.
            val body = if (code == 200) conn.inputStream.bufferedReader().use { it.readText() } else ""
            val ms = (System.nanoTime() - start) / 1_000_000
            if (code != 200) return Result(service, "HTTP $code", ms, null, null)
            val (ip, country) = parse(body)
            // A 200 answer without a readable IP still counts as a failure, while the country may
            // be null even when the IP is set.
            Result(service, if (ip == null) "No exit IP in answer" else null, ms, ip, country)
        } catch (e: Exception) {
            // An exception without a message is named by its class, for example
            // SocketTimeoutException.
            Result(service, e.message?.takeIf { it.isNotBlank() } ?: e.javaClass.simpleName, (System.nanoTime() - start) / 1_000_000, null, null)
        } finally {
            // disconnect runs on every path, including the early return for a non-200 code.
            conn?.disconnect()
        }
    }

    // {"ip": "...", "providers": [{"countryCode": "DE"}, ...]}: the code most providers agree on.
    private fun parseKropp(body: String): Pair<String?, String?> {
        // A body that is not a JSON object gives (null, null), which request reports as no exit
        // IP.
        val obj = runCatching { JSONObject(body) }.getOrNull() ?: return null to null
        val ip = obj.optString("ip").takeIf { it.isNotBlank() }
        val providers = obj.optJSONArray("providers")
        // Majority vote over the providers: DE, DE and NL give DE. Entries without a code,
        // lowercase codes and malformed codes are ignored.
        val country = providers?.let { array ->
            (0 until array.length()).mapNotNull { array.optJSONObject(it)?.optString("countryCode") }
                .filter { it.matches(Regex("[A-Z]{2}")) }
                .groupingBy { it }.eachCount().maxByOrNull { it.value }?.key
        }
        return ip to country
    }

    // The trace is "key=value" lines; "ip" is the exit address and "loc" its country.
    private fun parseTrace(body: String): Pair<String?, String?> {
        // Lines without '=' or starting with it are skipped, and a repeated key keeps its last
        // value.
        val fields = body.lines().mapNotNull { line ->
            val i = line.indexOf('=')
            if (i > 0) line.substring(0, i).trim() to line.substring(i + 1).trim() else null
        }.toMap()
        // ip is kept only when not blank, and loc only as two capital letters.
        return fields["ip"]?.takeIf { it.isNotBlank() } to fields["loc"]?.takeIf { it.matches(Regex("[A-Z]{2}")) }
    }
}
