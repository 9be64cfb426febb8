/*
 * Measures reachability in two ways. The first is a TCP connect timed in milliseconds. The second
 * is a remote check that fetches the device's public IP through the local HTTP proxy port, then
 * looks that IP up and picks a country code by majority vote among providers. The socket test uses
 * no settings. The remote test reads the IP API URL, SOCKS credentials and HTTP port from
 * settings, and returns null early if the port is zero or the first fetch or parse fails.
 */
package com.belvetec.ang.handler

import com.belvetec.ang.dto.IPAPIInfo
import com.belvetec.ang.dto.UrlContentRequest
import com.belvetec.ang.util.HttpUtil
import com.belvetec.ang.util.JsonUtil
import com.belvetec.ang.util.LogUtil
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URLEncoder
import java.net.UnknownHostException
import org.json.JSONObject

/**
 * Manager for speedtest operations including TCP ping and connectivity tests
 */
object SpeedtestManager {

    /**
     * Tests TCP connection time to a given URL and port
     * @param url The hostname or IP to test
     * @param port The port to connect to
     * @param timeoutMs The connect timeout in milliseconds
     * @return Connection time in milliseconds, or -1 if failed
     */
    fun socketConnectTime(url: String, port: Int, timeoutMs: Int = 1500): Long {
        // The start time is taken before InetSocketAddress resolves the name, so the elapsed time
        // covers name resolution as well as the connect.
        val start = System.currentTimeMillis()
        // Declared outside the try so the finally block can close it whichever branch returns.
        var socket: Socket? = null
        return try {
            socket = Socket()
            val socketAddress = InetSocketAddress(url, port)
            socket.connect(socketAddress, timeoutMs)
            System.currentTimeMillis() - start
        } catch (e: UnknownHostException) {
            LogUtil.e("mg.proxy.client", "Unknown host: $url", e)
            -1
        } catch (e: IOException) {
            LogUtil.e("mg.proxy.client", "socketConnectTime IOException: ${e.message}")
            -1
        } catch (e: Exception) {
            LogUtil.e("mg.proxy.client", "Failed to establish socket connection to $url:$port", e)
            -1
        } finally {
            try {
                // Errors while closing are swallowed so they cannot replace the elapsed time or -1
                // already chosen.
                socket?.takeIf { !it.isClosed }?.close()
            } catch (e: IOException) {
            }
        }
    }

    data class RemoteEndpointInfo(
        val country: String?,
        val ipAddress: String?
    )

    /**
     * Performs a remote connectivity test using the configured IP API URL.
     * Returns the estimated country code and remote IP address string.
     */
    fun getRemoteIPInfo(): RemoteEndpointInfo? {
        val url = MmkvManager.decodeSettingsString("pref_ip_api_url").orEmpty()
            .ifBlank { "https://ip.example/api/me" }

        val proxyUsername = SettingsManager.getSocksUsername()
        val proxyPassword = SettingsManager.getSocksPassword()
        val httpPort = SettingsManager.getHttpPort()
        /**
         * A port of zero ends the test with null before any request is made.
         */
        if (httpPort == 0) return null

        val meContent = HttpUtil.getUrlContent(
            UrlContentRequest(
                url = url,
                timeout = 5000,
                httpPort = httpPort,
                username = proxyUsername,
                password = proxyPassword
            )
        ) ?: return null

        val info = JsonUtil.fromJsonSafe(meContent, IPAPIInfo::class.java) ?: return null
        /**
         * Takes the first non-blank of four alternative field names. If all are blank, ip stays
         * null, no lookup is made, and the result has both fields null.
         */
        val ip = listOf(info.ip, info.clientIp, info.ip_addr, info.query)
            .firstOrNull { !it.isNullOrBlank() }

        var country: String? = null
        if (!ip.isNullOrBlank()) {
            // The IP is URL-encoded before it goes into the query string.
            val lookupUrl = "https://ip.example/api/lookup?ip=" + URLEncoder.encode(ip, "UTF-8")
            val lookupContent = HttpUtil.getUrlContent(
                UrlContentRequest(
                    url = lookupUrl,
                    timeout = 25000,
                    httpPort = httpPort,
                    username = proxyUsername,
                    password = proxyPassword
                )
            )
            // Any JSON parse error becomes a null country while the IP is still returned.
            country = kotlin.runCatching {
                // A failed lookup becomes an empty object; it has no matching ip, so the country
                // is null.
                val json = JSONObject(lookupContent ?: "{}")
                val lookupIp = json.optString("ip")
                // The lookup must echo the same IP, otherwise its answer is discarded.
                if (lookupIp != ip) return@runCatching null
                val providers = json.optJSONArray("providers") ?: return@runCatching null
                val counts = mutableListOf<String>()
                // Array entries that aren't objects are skipped. For example, codes US, DE, US and
                // an empty string give US with two votes.
                for (providerIndex in 0 until providers.length()) {
                    val providerObj = providers.optJSONObject(providerIndex) ?: continue
                    val cc = providerObj.optString("countryCode")
                    if (cc != null) {
                        counts.add(cc)
                    }
                }
                // Most frequently reported two-letter country code wins
                counts.filter { it.matches(Regex("[A-Z]{2}")) }
                    .groupingBy { it }
                    .eachCount()
                    .maxByOrNull { it.value }
                    ?.key
            }.getOrNull()
        }

        /**
         * The country may be null even when the IP is set.
         */
        return RemoteEndpointInfo(country, ip)
    }
}
