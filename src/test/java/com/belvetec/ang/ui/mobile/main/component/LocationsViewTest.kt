/*
 * Drives the Locations view of the main screen under Robolectric on a phone-sized screen, with
 * VLESS profiles written straight into MmkvManager before MainActivity is launched. Each test
 * stores profiles whose port refuses connections, opens the view from the main screen and acts on
 * it through Compose test nodes. It then checks what the view wrote back to the store: the
 * selected server, test delays, favourites, country codes and the cached catalog. One test answers
 * the country lookup from a local HTTPS server reached through a CONNECT tunnel, with the
 * process-wide proxy selector and TLS socket factory swapped in only for that test.
 */
package com.belvetec.ang.ui.mobile.main.component

import android.content.Context
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.geometry.Offset
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.belvetec.ang.R
import com.belvetec.ang.dto.EConfigType
import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.testTls
import com.belvetec.ang.ui.mobile.main.MainActivity
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketAddress
import java.net.URI
import javax.net.ssl.HttpsURLConnection
import kotlin.concurrent.thread
import kotlin.math.min
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
// A phone-sized screen: the map, the country figures and a whole card fit in the view.
@Config(sdk = [35], qualifiers = "w411dp-h891dp")
class LocationsViewTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Formats a string resource with its arguments, so most expected texts come from the same
     * resources the view uses.
     */
    private fun str(id: Int, vararg args: Any) = context.getString(id, *args)

    // A port that refuses connections, so a card's test fails at once without any network.
    private val closedPort = ServerSocket(0).use { it.localPort }

    /**
     * Saves a VLESS profile with the given remarks, country code and address on the closed port,
     * and returns the value encodeServerConfig gives back, which the tests use as the profile's
     * guid; an empty code is the default.
     */
    private fun store(remarks: String, code: String = "", address: String = "127.0.0.1") = MmkvManager.encodeServerConfig(
        "",
        ProfileItem(EConfigType.VLESS, remarks = remarks, address = address, port = closedPort, id = "u", countryCode = code),
    )

    @Before
    fun setUp() {
        // Stored before each test and ahead of any launch, so every activity starts in the same
        // mode.
        MmkvManager.encodeSettings("pref_mode", "PROXY")
    }

    /**
     * Launches MainActivity, opens the view from its Locations entry and runs block while the
     * activity is alive; use closes the scenario afterwards, also when block throws, so checks
     * placed after this call read only the store.
     */
    private fun openLocations(block: () -> Unit) = ActivityScenario.launch(MainActivity::class.java).use {
        compose.onNodeWithText(str(R.string.pm_locations)).performClick()
        compose.waitForIdle()
        block()
    }

    @Test
    fun countryChosenFromSearchAndCardConnects() {
        // Two countries are stored so that choosing one can be shown to hide the other's card.
        store("Berlin", "DE")
        val tokyo = store("Tokyo", "JP")
        openLocations {
            compose.onNodeWithText(str(R.string.pm_loc_countries)).performClick()
            compose.onNodeWithText(str(R.string.pm_loc_search)).performTextInput("jap")
            compose.onNodeWithText("Japan", substring = true).performClick()
            compose.onNode(inView("Tokyo")).assertExists()
            // Waits until the figures line formatted with 1, 0, 0, 0, 0 appears before checking
            // that the other country's card is gone.
            compose.waitUntil(5_000) { compose.onAllNodesWithTextCount(str(R.string.pm_loc_figures, 1, 0, 0, 0, 0), substring = true) > 0 }
            compose.onNode(inView("Berlin")).assertDoesNotExist()
            // The selection is compared with the guid returned when Tokyo was stored.
            compose.onNodeWithText(str(R.string.pm_loc_connect)).performClick()
            compose.waitForIdle()
            assertEquals(tokyo, MmkvManager.getSelectServer())
            // Connecting closes the view.
            compose.onNodeWithText(str(R.string.pm_loc_search)).assertDoesNotExist()
        }
        // The catalog was kept for the next opening.
        assertTrue(MmkvManager.decodeSettingsString("pm_catalog_cache").orEmpty().contains("\"JP\""))
    }

    @Test
    fun cardTestsFavouritesAndAssignsCountry() {
        // No country code, so the card starts unassigned and Brazil can be set on it later.
        val guid = store("Nowhere")
        openLocations {
            // Runs a test of the card; the closed port makes it fail quickly, and the wait ends
            // once the tested line formatted with 1, 0, 1 shows.
            compose.onNodeWithText(str(R.string.pmg_test_again)).performClick()
            compose.waitUntil(10_000) {
                compose.onAllNodesWithTextCount(str(R.string.pm_loc_tested, 1, 0, 1)) > 0
            }
            compose.onNodeWithText("Test failed", substring = true).assertExists()
            // A failed test is stored as a delay of -1.
            assertEquals(-1L, MmkvManager.decodeServerTestDelayMillis(guid))

            // The button swaps its description from add to remove, and the guid is written into
            // the favourites setting.
            compose.onNodeWithContentDescription(str(R.string.pm_loc_favorite_add)).performClick()
            compose.onNodeWithContentDescription(str(R.string.pm_loc_favorite_remove)).assertExists()
            assertTrue(MmkvManager.decodeSettingsString("pm_profile_favorites").orEmpty().contains(guid))

            // Assigning goes through the card's More menu; the new code is read back only after
            // the activity has closed.
            compose.onNodeWithText(str(R.string.pmg_more)).performClick()
            compose.onNodeWithText(str(R.string.pm_loc_assign)).performClick()
            compose.onNodeWithText("Brazil", substring = true).performClick()
            compose.waitForIdle()
        }
        assertEquals("BR", MmkvManager.decodeServerConfig(guid)!!.countryCode)
        assertEquals(setOf(guid), loadFavorites())
    }

    @Test
    fun markedProfilesQueuedAsOneTestRun() {
        // Two profiles in the same country, both on the closed port, so a run over both fails for
        // both.
        val guids = listOf(store("Paris 1", "FR"), store("Paris 2", "FR"))
        openLocations {
            // Select mode shows a checkbox on each card inside the dialog.
            compose.onNodeWithText(str(R.string.pm_loc_select)).performClick()
            // The first checkbox is the view's "connect the fastest" option; the cards' follow.
            val boxes = compose.onAllNodes(isToggleable() and hasAnyAncestor(isDialog()))
            boxes[1].performClick()
            boxes[2].performClick()
            // The button's label carries the number of marked cards, here 2, and the wait ends on
            // the tested line formatted with 2, 0, 2.
            compose.onNodeWithText(str(R.string.pm_loc_test_selected, 2)).performClick()
            compose.waitUntil(10_000) { compose.onAllNodesWithTextCount(str(R.string.pm_loc_tested, 2, 0, 2)) > 0 }
        }
        // Both profiles hold the failed delay -1, so the single run tested each of them.
        guids.forEach { assertEquals(-1L, MmkvManager.decodeServerTestDelayMillis(it)) }
    }

    @Test
    fun reopensOnLookedUpCountryOfLastConnectedCard() = withGeoServer("DE") {
        // A documentation address: only looked up, never connected to.
        store("Frankfurt", address = "192.0.2.9")
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText(str(R.string.pm_locations)).performClick()
            compose.onNodeWithText(str(R.string.pm_loc_countries)).performClick()
            compose.onNodeWithText(str(R.string.pm_loc_search)).performTextInput("germ")
            compose.onNodeWithText("Germany", substring = true).performClick()
            // The card carries no code, so it joins Germany only once the lookup has answered; the
            // wait allows for that.
            compose.waitUntil(10_000) { compose.onAllNodes(inView("Frankfurt")).fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText(str(R.string.pm_loc_connect)).performClick()
            compose.waitForIdle()
            // Reopened, the view starts with no country, its card unassigned, until the lookup gives the card's.
            compose.onNodeWithText(str(R.string.pm_locations)).performClick()
            compose.waitUntil(10_000) { compose.onAllNodes(inView("Germany")).fetchSemanticsNodes().isNotEmpty() }
            compose.onNode(inView("Frankfurt")).assertExists()
        }
    }

    /** Answers the geo lookup's fixed host: HTTPS to ip.kropp.to goes through a CONNECT tunnel to a local server. */
    private fun withGeoServer(country: String, block: () -> Unit) {
        // One TLS context serves both sides: the server's configurator here and the default client
        // socket factory set below.
        val tls = testTls()
        // Port 0 picks a free loopback port; the tunnel later reads the actual one from
        // https.address.
        val https = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            httpsConfigurator = HttpsConfigurator(tls)
            createContext("/api/lookup") { ex ->
                val body = """{"ip":"${ex.requestURI.query.removePrefix("ip=")}","providers":[{"countryCode":"$country"}]}""".toByteArray()
                // The length is sent first so the client reads exactly the body.
                ex.sendResponseHeaders(200, body.size.toLong()); ex.responseBody.use { it.write(body) }
            }
            start()
        }
        // A free loopback port with a backlog of 50; its address is what the proxy selector hands
        // out.
        val tunnel = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        thread(isDaemon = true) {
            while (true) {
                // accept throws once the socket is closed in the finally block below; runCatching
                // turns that into null, which ends the loop.
                val client = runCatching { tunnel.accept() }.getOrNull() ?: break
                // Each connection gets its own daemon thread, so no leftover thread holds the
                // process open after the tests.
                thread(isDaemon = true) {
                    // The CONNECT request ends with a blank line; the tunnel then carries TLS both ways.
                    val input = client.getInputStream()
                    var tail = 0
                    // tail holds the last four bytes read, each new byte shifted in at the bottom
                    // while the oldest falls off the top of the Int; the loop stops when they form
                    // the terminator, and an end of stream ends the thread.
                    while (tail != 0x0d0a0d0a) tail = (tail shl 8) or input.read().also { if (it < 0) return@thread }
                    client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".toByteArray())
                    // A plain socket to the HTTPS server: the TLS handshake itself passes through
                    // the tunnel unchanged.
                    val server = Socket("127.0.0.1", https.address.port)
                    // Server-to-client copying runs on its own thread and closes the client when
                    // the server side ends, while this thread copies the other way and then closes
                    // the server.
                    thread(isDaemon = true) { runCatching { server.getInputStream().copyTo(client.getOutputStream()) }; client.close() }
                    runCatching { input.copyTo(server.getOutputStream()) }
                    server.close()
                }
            }
        }
        // Kept both to pass every other host on to and to restore it afterwards.
        val previous = ProxySelector.getDefault()
        ProxySelector.setDefault(object : ProxySelector() {
            override fun select(uri: URI): List<Proxy> =
                if (uri.host == "ip.kropp.to") listOf(Proxy(Proxy.Type.HTTP, tunnel.localSocketAddress)) else previous.select(uri)
            override fun connectFailed(uri: URI, sa: SocketAddress, ioe: IOException) = Unit
        })
        val previousTls = HttpsURLConnection.getDefaultSSLSocketFactory()
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.socketFactory)
        // The finally block restores the socket factory and selector before closing the tunnel and
        // stopping the server, so later tests see the process defaults again even if block fails.
        try {
            block()
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(previousTls)
            ProxySelector.setDefault(previous)
            tunnel.close()
            https.stop(0)
        }
    }

    @Test
    fun mapTapOnOutlineSelectsCountry() {
        store("Berlin", "DE")
        openLocations {
            compose.waitUntil(5_000) { compose.onAllNodesWithTextCount("Germany", substring = true) > 0 }
            // The lookups' end rebuilds the map's tap handler: tap once the figures line shows they have ended.
            compose.waitUntil(5_000) { compose.onAllNodesWithTextCount(str(R.string.pm_loc_figures, 1, 0, 0, 0, 0), substring = true) > 0 }
            // Australia has no profile and so no marker: the tap reaches the outline hit test.
            compose.onNodeWithContentDescription(str(R.string.pm_loc_map_description)).performTouchInput {
                // The smaller of width/360 and height/180 fits a 2:1 box into the node; for a 720
                // by 540 px node that is min(2, 3) = 2, putting the tap 267.6 px right of and 50.6
                // px below the centre.
                val scale = min(width / 360f, height / 180f)
                click(Offset(width / 2f + 133.8f * scale, height / 2f + 25.3f * scale))
            }
            // Advances the test clock a second before checking, so work the tap schedules on that
            // clock has run.
            compose.mainClock.advanceTimeBy(1_000)
            compose.waitForIdle()
            compose.onNodeWithText("Australia", substring = true).assertExists()
            // Australia has no stored profiles, so the view shows its empty message.
            compose.onNodeWithText(str(R.string.pm_loc_no_profiles)).assertExists()
        }
    }

    // The main list under the view shows the same profiles; only the view's nodes count.
    private fun inView(text: String) = hasText(text, substring = true) and hasAnyAncestor(isDialog())

    /**
     * Counts matching nodes without asserting, so it can be polled inside waitUntil and read 0
     * while nothing is shown yet.
     */
    private fun androidx.compose.ui.test.junit4.ComposeTestRule.onAllNodesWithTextCount(text: String, substring: Boolean = false) =
        onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().size
}
