package com.belvetec.ang.handler

import androidx.test.core.app.ApplicationProvider
import com.belvetec.ang.dto.UrlContentRequest
import com.belvetec.ang.ui.mobile.main.component.TrafficAccounting
import com.belvetec.ang.util.HttpUtil
import com.belvetec.ang.util.Utils
import com.sun.net.httpserver.HttpServer
import com.tencent.mmkv.MMKV
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// The local server plays the proxy and answers for made-up hosts, so each hit went through it.
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class LocalNetworkTest {
    private lateinit var proxy: HttpServer
    private val seen = mutableListOf<String>()

    @Before
    fun start() {
        MMKV.initialize(ApplicationProvider.getApplicationContext())
        proxy = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        proxy.createContext("/") { ex ->
            synchronized(seen) { seen += "${ex.requestURI.host} ${ex.requestHeaders.getFirst("Proxy-Authorization")}" }
            val (code, body) = when (ex.requestURI.path) {
                "/api/lookup" -> 200 to """{"ip":"203.0.113.7","providers":[{"countryCode":"DE"},{"countryCode":"DE"},{"countryCode":"NL"}]}"""
                "/cdn-cgi/trace" -> 200 to "fl=1\nip=203.0.113.8\nloc=NL\n"
                else -> 404 to "missing"
            }
            val bytes = body.toByteArray()
            ex.sendResponseHeaders(code, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        proxy.start()
        MmkvManager.encodeSettings("pref_http_port", proxy.address.port)
    }

    @After
    fun stop() {
        proxy.stop(0)
        MmkvManager.encodeSettings("pref_http_port", null as String?)
        MmkvManager.encodeSettings("pref_socks_username", null as String?)
    }

    @Test
    fun httpUtilGoesThroughProxyWithBasicAuth() {
        val port = proxy.address.port
        val body = HttpUtil.getUrlContent(UrlContentRequest("http://kropp.test/api/lookup", 3000, port, "u", "p"))
        assertTrue(body!!.contains("203.0.113.7"))
        assertEquals("kropp.test Basic ${Utils.encode("u:p")}", seen.single())
        assertNull(HttpUtil.getUrlContent(UrlContentRequest("http://kropp.test/none", 3000, port, null, null)))
    }

    @Test
    fun probeReportsExitIpAndCountryPerService() = runBlocking {
        MmkvManager.encodeSettings("pref_socks_username", "user")
        MmkvManager.encodeSettings(ProxyMgProbe.KEY_KROPP_URL, "http://kropp.test/api/lookup")
        MmkvManager.encodeSettings(ProxyMgProbe.KEY_CF_URL, "http://cf.test/cdn-cgi/trace")
        MmkvManager.setSelectServer("g1")
        ProxyMgProbe.onServiceStateChanged()
        val results = ProxyMgProbe.run(setOf("KROPP.TO", "Cloudflare"))
        assertEquals(listOf("KROPP.TO" to "DE", "Cloudflare" to "NL"), results.map { it.service to it.country })
        assertEquals(listOf("203.0.113.7", "203.0.113.8"), results.map { it.ip })
        assertTrue(results.all { it.error == null && it.ms >= 0 })
        assertTrue(seen.all { it.endsWith(Utils.encode("user:")) })

        // A probe whose connection changed meanwhile reports nothing.
        val generation = ProxyMgProbe.generation(true)
        ProxyMgProbe.onServiceStateChanged()
        assertTrue(ProxyMgProbe.probe("g1", true, true, { ProxyMgProbe.generation(true) == generation }, TrafficAccounting.Skip).isEmpty())
    }

    @Test
    fun socketConnectTimeMeasuresAndFails() {
        val server = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
        val port = server.localPort
        assertTrue(SpeedtestManager.socketConnectTime("localhost", port) >= 0)
        server.close()
        assertEquals(-1L, SpeedtestManager.socketConnectTime("localhost", port))
    }
}
