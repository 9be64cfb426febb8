/*
 * Builds plain GET connections and reads answers as text, optionally routed through an HTTP proxy
 * on the loopback address. Both readers call openConnection, which only configures the connection.
 * The request is actually sent when responseCode is first read, so every header must be set before
 * that. Each reader disconnects in finally, logs failures, and turns any exception or non-2xx
 * status into null rather than throwing.
 */
package com.belvetec.ang.util

import com.belvetec.ang.dto.UrlContentRequest
import com.belvetec.ang.handler.SettingsManager
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.URL

object HttpUtil {
    /**
     * Opens a GET to [url], through the local HTTP proxy on the loopback address when [httpPort]
     * is above 0 (direct otherwise). A proxy [username] is sent as Basic Proxy-Authorization.
     */
    fun openConnection(
        url: String,
        timeout: Int,
        httpPort: Int,
        username: String? = null,
        password: String? = null,
    ): HttpURLConnection {
        // A port of 0 or below means a direct connection; a positive port points at that port on
        // the loopback address, never at another host.
        val proxy = if (httpPort > 0) {
            Proxy(Proxy.Type.HTTP, InetSocketAddress(InetAddress.getLoopbackAddress(), httpPort))
        } else {
            Proxy.NO_PROXY
        }
        val conn = URL(url).openConnection(proxy) as HttpURLConnection
        conn.requestMethod = "GET"
        conn.connectTimeout = timeout
        conn.readTimeout = timeout
        conn.useCaches = false
        conn.instanceFollowRedirects = true
        // Credentials are sent only when a proxy is used; a null password becomes empty, so
        // username u alone is encoded as "u:".
        if (httpPort > 0 && !username.isNullOrEmpty()) {
            conn.setRequestProperty("Proxy-Authorization", "Basic " + Utils.encode("$username:${password.orEmpty()}"))
        }
        return conn
    }

    /** The body of a 2xx answer, or null on any failure. */
    fun getUrlContent(req: UrlContentRequest): String? {
        var conn: HttpURLConnection? = null
        return try {
            conn = openConnection(req.url, req.timeout, req.httpPort, req.username, req.password)
            // Reading responseCode sends the request; a non-2xx answer returns null, and finally
            // still disconnects.
            if (conn.responseCode !in 200..299) {
                LogUtil.w("mg.proxy.client", "GET ${req.url} answered ${conn.responseCode}")
                return null
            }
            conn.inputStream.bufferedReader().use { it.readText() }
        } catch (e: Exception) {
            LogUtil.e("mg.proxy.client", "GET ${req.url} failed: ${e.message}")
            null
        } finally {
            conn?.disconnect()
        }
    }

    /**
     * The body and the headers (names lowercased) of a 2xx answer, or null on failure. With a
     * port the request goes through the local proxy with the configured proxy credentials.
     */
    fun getUrlContentWithHeaders(
        url: String,
        timeout: Int,
        httpPort: Int? = 0,
        userAgent: String? = null,
    ): Pair<String, Map<String, String>>? {
        var conn: HttpURLConnection? = null
        return try {
            // A null port is treated like 0, so the call goes direct.
            val port = httpPort ?: 0
            conn = openConnection(
                url, timeout, port,
                SettingsManager.getSocksUsername(),
                SettingsManager.getSocksPassword(),
            )
            // Must run before responseCode below, because request properties cannot change once
            // connected.
            if (!userAgent.isNullOrBlank()) conn.setRequestProperty("User-Agent", userAgent)
            if (conn.responseCode !in 200..299) return null
            val body = conn.inputStream.bufferedReader().use { it.readText() }
            // The status line sits under a null key and is dropped. Repeated headers become one
            // value joined by ", ", and names differing only in case collapse to the last one
            // seen.
            val headers = conn.headerFields.orEmpty().entries
                .filter { it.key != null && it.value.isNotEmpty() }
                .associate { it.key.lowercase() to it.value.joinToString(", ") }
            body to headers
        } catch (e: Exception) {
            LogUtil.e("mg.proxy.client", "GET $url failed: ${e.message}")
            null
        } finally {
            conn?.disconnect()
        }
    }
}
