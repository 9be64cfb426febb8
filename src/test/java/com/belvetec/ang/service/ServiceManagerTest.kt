package com.belvetec.ang.service

import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.belvetec.ang.dto.EConfigType
import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.ProxyMgProbe
import com.belvetec.ang.handler.ProxyMgQuality
import com.belvetec.ang.handler.ProxyMgUsage
import com.belvetec.ang.testTls
import com.belvetec.ang.ui.mobile.main.MainServiceEvent
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ServerSocket
import java.net.URL
import java.time.Duration
import java.util.Base64
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class ServiceManagerTest {
    private val context = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val events = mutableListOf<MainServiceEvent>()
    private val scope = CoroutineScope(Dispatchers.Unconfined)
    private var controller: ServiceController<ProxyMgProxyService>? = null
    private lateinit var guid: String
    private lateinit var web: HttpServer

    @Before
    fun setUp() {
        scope.launch { ServiceManager.events.collect { synchronized(events) { events.add(it) } } }
        web = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex ->
                val body = "hello".toByteArray()
                ex.sendResponseHeaders(200, body.size.toLong()); ex.responseBody.use { it.write(body) }
            }
            start()
        }
        MmkvManager.encodeSettings("pref_mode", "PROXY")
        MmkvManager.encodeSettings("pref_http_port", freePort().toString())
        guid = MmkvManager.encodeServerConfig("", ProfileItem(EConfigType.SOCKS, remarks = "Local", address = "localhost", port = 1080))
        MmkvManager.setSelectServer(guid)
    }

    @After
    fun tearDown() {
        controller?.destroy()
        web.stop(0)
        scope.cancel()
    }

    private fun freePort() = ServerSocket(0).use { it.localPort }

    private fun startProxyService() {
        controller = Robolectric.buildService(ProxyMgProxyService::class.java).create().startCommand(0, 1)
    }

    private fun proxyGet(url: String, auth: String? = null): HttpURLConnection {
        val port = MmkvManager.decodeSettingsString("pref_http_port")!!.toInt()
        val proxy = Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", port))
        return (URL(url).openConnection(proxy) as HttpURLConnection).apply {
            auth?.let { setRequestProperty("Proxy-Authorization", "Basic " + Base64.getEncoder().encodeToString(it.toByteArray())) }
        }
    }

    @Test
    fun proxyModeStartStopWritesTrafficAndRecordsUsage() {
        MmkvManager.encodeSettings(ProxyMgUsage.ENABLED, true)
        ServiceManager.start(context)
        assertEquals(ProxyMgProxyService::class.java.name, shadowOf(context).nextStartedService.component?.className)
        startProxyService()
        assertTrue(ServiceManager.isRunning.value)
        assertTrue(net.active.hasActive.value)

        val body = proxyGet("http://127.0.0.1:${web.address.port}/").inputStream.use { it.readBytes().decodeToString() }
        assertEquals("hello", body)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        controller!!.destroy()
        controller = null

        // Read back the way the traffic panel and the usage history read it.
        val stat = JSONObject(MmkvManager.decodeSettingsString("proxy_mg_traffic")!!)
        assertTrue(stat.optLong("upTotal") > 0)
        assertTrue(stat.optLong("downTotal") >= 5)
        assertEquals(stat.optLong("upTotal") + stat.optLong("downTotal"), stat.optLong("total"))
        assertEquals(3L, (stat.optLong("time") - stat.optLong("start")) / 1000)
        val entry = ProxyMgUsage.read().last()
        assertEquals(3L, entry.optLong("duration"))
        assertEquals(stat.optLong("downTotal"), entry.optLong("down"))
        assertFalse(ServiceManager.isRunning.value)
        assertFalse(net.active.hasActive.value)
        assertEquals(listOf(MainServiceEvent.Started, MainServiceEvent.Stopped), synchronized(events) { events.filter { it == MainServiceEvent.Started || it == MainServiceEvent.Stopped } })
    }

    @Test
    fun httpPortChecksConfiguredCredentials() {
        MmkvManager.encodeSettings("pref_socks_username", "user")
        MmkvManager.encodeSettings("pref_socks_password", "secret")
        startProxyService()
        val url = "http://127.0.0.1:${web.address.port}/"
        assertEquals(407, proxyGet(url).responseCode)
        assertEquals(407, proxyGet(url, "user:wrong").responseCode)
        assertEquals(200, proxyGet(url, "user:secret").responseCode)
    }

    @Test
    fun secondStartOnTakenPortFails() {
        val port = MmkvManager.decodeSettingsString("pref_http_port")!!.toInt()
        ServerSocket(port, 1, java.net.InetAddress.getLoopbackAddress()).use {
            startProxyService()
            assertFalse(ServiceManager.isRunning.value)
            assertTrue(synchronized(events) { events.any { it is MainServiceEvent.StartFailed } })
        }
    }

    @Test
    fun currentServerDelayAndProbeGoThroughRunningCore() {
        assertEquals(-1L, runBlocking { ServiceManager.testCurrentDelay() })
        val tls = testTls()
        val https = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            httpsConfigurator = HttpsConfigurator(tls)
            createContext("/generate_204") { ex -> ex.sendResponseHeaders(204, -1); ex.close() }
            createContext("/api/lookup") { ex ->
                val body = """{"ip":"192.0.2.9","providers":[{"countryCode":"FI"}]}""".toByteArray()
                ex.sendResponseHeaders(200, body.size.toLong()); ex.responseBody.use { it.write(body) }
            }
            start()
        }
        val previous = HttpsURLConnection.getDefaultSSLSocketFactory()
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.socketFactory)
        try {
            val base = "https://localhost:${https.address.port}"
            MmkvManager.encodeSettings("pref_delay_test_url", "$base/generate_204")
            MmkvManager.encodeSettings(ProxyMgProbe.KEY_KROPP_URL, "$base/api/lookup")
            val before = ProxyMgProbe.generation(true)
            startProxyService()
            val generation = ProxyMgProbe.generation(true)
            assertTrue(generation != before)
            val ms = runBlocking { ServiceManager.testCurrentDelay() }
            assertTrue("delay $ms", ms > 0)
            assertEquals(ms, MmkvManager.decodeServerTestDelayMillis(guid))
            assertEquals(ms, ProxyMgQuality.read(guid).latest?.ms)
            assertTrue(synchronized(events) { events.contains(MainServiceEvent.DelayResult(guid, ms)) })

            val probe = runBlocking { ProxyMgProbe.run(setOf(ProxyMgProbe.KROPP)) }.single()
            assertEquals(Triple(null, "192.0.2.9", "FI"), Triple(probe.error, probe.ip, probe.country))
            controller!!.destroy()
            controller = null
            // A probe begun under the stopped connection no longer counts as current.
            assertTrue(ProxyMgProbe.generation(true) != generation)
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(previous)
            https.stop(0)
        }
    }

    @Test
    fun profileDelayIsTcpConnectTimeWithoutService() {
        val open = ServerSocket(0)
        val profile = ProfileItem(EConfigType.VLESS, address = "127.0.0.1", port = open.localPort)
        assertTrue(runBlocking { ServiceManager.testProfileDelay(profile) } >= 1)
        open.close()
        assertEquals(-1L, runBlocking { ServiceManager.testProfileDelay(profile) })
        assertEquals(-1L, runBlocking { ServiceManager.testProfileDelay(profile.copy(address = "")) })
    }

    @Test
    fun vpnModeWaitsForConsent() {
        MmkvManager.encodeSettings("pref_mode", "VPN")
        ShadowVpnService.setPrepareResult(Intent("consent"))
        assertNotNull(ServiceManager.vpnPrepareIntent(context))
        ServiceManager.start(context)
        assertNull(shadowOf(context).nextStartedService)
        assertTrue(synchronized(events) { events.any { it is MainServiceEvent.StartFailed } })
        ShadowVpnService.setPrepareResult(null)
        ServiceManager.start(context)
        assertEquals(ProxyMgVpnService::class.java.name, shadowOf(context).nextStartedService.component?.className)
    }
}
