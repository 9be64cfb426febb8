package com.belvetec.ang.ui.mobile.main

import android.app.Application
import android.content.ClipboardManager
import android.os.Looper
import android.content.Context
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.belvetec.ang.R
import com.belvetec.ang.dto.EConfigType
import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.dto.entities.SubscriptionItem
import com.belvetec.ang.handler.AppNotificationData
import com.belvetec.ang.handler.AppNotificationManager
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.ProxyMgQuality
import com.belvetec.ang.handler.ShareLinks
import com.belvetec.ang.util.Utils
import com.belvetec.ang.vm.MainViewModel
import java.net.ServerSocket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
// A tall screen, so the list below the dashboard has room for a few rows. (Wider screens make
// Robolectric never idle once a dialog with a multi-line text field opens.)
@Config(sdk = [35], qualifiers = "w320dp-h914dp")
class MainActivityTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private fun str(id: Int, vararg args: Any) = context.getString(id, *args)

    @Before
    fun setUp() {
        MmkvManager.decodeAllServerList().forEach(MmkvManager::removeServer)
        MmkvManager.decodeSubscriptions().forEach { MmkvManager.removeSubscription(it.first) }
        MmkvManager.encodeSettings("pref_mode", "PROXY")
    }

    private fun store(remarks: String, port: Int = 443, subId: String = "") = MmkvManager.encodeServerConfig(
        "",
        ProfileItem(EConfigType.VLESS, subscriptionId = subId, remarks = remarks, address = "127.0.0.1", port = port, id = "u"),
    )

    private fun main(block: (MainViewModel) -> Unit) = ActivityScenario.launch(MainActivity::class.java).use { scenario ->
        var vm: MainViewModel? = null
        scenario.onActivity { vm = it.mainViewModel }
        compose.waitForIdle()
        block(vm!!)
    }

    // Work finished on the IO threads resumes on the main looper, which only runs when idled.
    private fun until(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 5_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            compose.waitForIdle()
            if (condition()) return
            assertTrue("condition not met in time", System.currentTimeMillis() < deadline)
            Thread.sleep(20)
        }
    }

    @Test
    fun startShowsDashboardTrafficPanelListAndDrawer() {
        store("Frankfurt")
        main {
            compose.onNodeWithText("PROXY").assertExists()
            compose.onNodeWithText(str(R.string.pm_locations)).assertExists()
            compose.onNodeWithText(str(R.string.pm_test_all)).assertExists()
            compose.onNodeWithText(str(R.string.pm_options)).assertExists()
            compose.onNodeWithText(str(R.string.connection_not_connected)).assertExists()
            compose.onNodeWithText("Frankfurt").assertExists()
            compose.onNodeWithContentDescription(str(R.string.acc_open_drawer)).performClick()
            compose.onNodeWithText(str(R.string.drawer_settings)).performClick()
            val started = shadowOf(context as Application).nextStartedActivity
            assertEquals("com.belvetec.ang.ui.mobile.SettingsActivity", started.component?.className)
        }
    }

    @Test
    fun importEachLinkFormatAndExportBack() {
        val vmess = "vmess://" + Utils.encode(
            """{"v":"2","ps":"vm","add":"vm.example","port":"443","id":"11111111-2222-3333-4444-555555555555","aid":"0","net":"ws","path":"/p","tls":"tls"}"""
        )
        val links = listOf(
            "vless://11111111-2222-3333-4444-555555555555@vl.example:443?encryption=none&security=tls&sni=vl.example&type=ws&path=%2Fws#vl",
            vmess,
            "trojan://secret@tr.example:443?security=tls&sni=tr.example#tr",
            "ss://" + Utils.encode("aes-256-gcm:pw") + "@ss.example:8388#ss",
            "socks://" + Utils.encode("user:pass") + "@so.example:1080#so",
            "http://user:pass@ht.example:8080#ht",
            "wireguard://c2VjcmV0@wg.example:51820?publickey=pub&address=10.0.0.2%2F32&mtu=1280#wg",
            "https://sub.example/list",
        )
        main { vm ->
            vm.onAction(MainAction.ImportBatchConfig(links.joinToString("\n")))
            until { vm.currentServers().size == 7 }
            assertEquals(
                setOf(EConfigType.VLESS, EConfigType.VMESS, EConfigType.TROJAN, EConfigType.SHADOWSOCKS, EConfigType.SOCKS, EConfigType.HTTP, EConfigType.WIREGUARD),
                vm.currentServers().map { it.profile.configType }.toSet(),
            )
            assertEquals("https://sub.example/list", MmkvManager.decodeSubscriptions().single().second.url)
            compose.onNodeWithText(str(R.string.title_import_config_count, 7)).assertExists()

            compose.onNodeWithContentDescription(str(R.string.acc_export_all)).performClick()
            val clipboard = context.getSystemService(ClipboardManager::class.java)!!
            until { clipboard.primaryClip?.getItemAt(0)?.text?.lines()?.size == 7 }
            // Each exported link reads back as the stored profile.
            val exported = clipboard.primaryClip!!.getItemAt(0).text.lines().map { ShareLinks.parse(it) }
            assertEquals(vm.currentServers().map { it.profile }.toSet(), exported.toSet())
        }
    }

    @Test
    fun textWithoutLinkGivesFailureNotice() {
        val notices = mutableListOf<AppNotificationData>()
        val scope = CoroutineScope(Dispatchers.Unconfined)
        scope.launch { AppNotificationManager.notifications.collect { notices += it } }
        main { vm ->
            vm.onAction(MainAction.ImportBatchConfig("just some words"))
            until { notices.any { it.message == str(R.string.toast_failure) } }
            assertTrue(MmkvManager.decodeAllServerList().isEmpty())
        }
        scope.cancel()
    }

    @Test
    fun reorderIsPersistedAndDeleteNeedsConfirmation() {
        val subId = MmkvManager.encodeSubscription("", SubscriptionItem(remarks = "Group", url = "https://sub.example/g"))
        val (a, b, c) = listOf("A", "B", "C").map { store(it, subId = subId) }
        ProxyMgQuality.record(b, 120)
        main { vm ->
            vm.onAction(MainAction.SelectGroup(subId))
            val group = vm.serverGroupState(subId)
            until { group.value.rows.size == 3 }
            vm.onAction(MainAction.MoveServer(subId, a, c))
            // The list moves at once, the stored order follows.
            assertEquals(listOf(b, c, a), group.value.rows.map { it.guid })
            until { MmkvManager.decodeServerList(subId) == listOf(b, c, a) }

            compose.onNodeWithText("B").assertExists()
            compose.onAllNodes(hasContentDescription(str(R.string.acc_more)))[0].performClick()
            compose.onNodeWithText(str(R.string.server_menu_delete)).performClick()
            // Nothing is removed before the confirmation.
            assertEquals(3, MmkvManager.decodeServerList(subId).size)
            compose.onNodeWithText(str(R.string.ok)).performClick()
            until { MmkvManager.decodeServerConfig(b) == null && ProxyMgQuality.read(b).samples.isEmpty() }
            until { group.value.rows.map { it.guid } == listOf(c, a) }
        }
    }

    @Test
    fun selectionAndTestAllFinish() {
        val open = ServerSocket(0)
        val closedPort = ServerSocket(0).use { it.localPort }
        val up = store("Up", open.localPort)
        val down = store("Down", closedPort)
        main { vm ->
            until { vm.currentServers().size == 2 }
            compose.onNodeWithText("Down").performClick()
            until { vm.uiState.value.selectedGuid == down }
            assertEquals(down, MmkvManager.getSelectServer())

            compose.onNodeWithText(str(R.string.pm_test_all)).performClick()
            until { vm.testRequests.bulk == null && !vm.uiState.value.isTesting && vm.uiState.value.testDisplayText.isNotEmpty() }
            assertEquals(-1L, MmkvManager.decodeServerTestDelayMillis(down))
            // A local connect under a millisecond still counts as reached (0 would read as untested).
            assertTrue(MmkvManager.decodeServerTestDelayMillis(up)!! >= 1L)
            assertEquals(str(R.string.connection_test_all_finished, 1, 2), vm.uiState.value.testDisplayText)
            assertEquals(-1L, ProxyMgQuality.read(down).samples.last().ms)
            until { vm.serverGroupState("").value.rows.first { it.guid == down }.testDelayMillis == -1L }
        }
        open.close()
    }

    @Test
    fun trafficPanelDialogsAreJoined() {
        main { vm ->
            compose.onNodeWithText(str(R.string.pm_import)).performClick()
            compose.onNodeWithText(str(R.string.pm_import_title)).assertExists()
            compose.onNodeWithText(str(R.string.title_import_config_manually)).performTextInput("socks://" + Utils.encode("u:p") + "@so.example:1080#Socks")
            compose.onNode(hasText(str(R.string.proxymg_import_apply)) and hasAnyAncestor(isDialog())).performClick()
            until { vm.currentServers().any { it.profile.remarks == "Socks" } }

            compose.onNodeWithText(str(R.string.pm_details)).performClick()
            compose.onNodeWithText(str(R.string.pm_details_title)).assertExists()
            compose.onNodeWithText("Keine aktuellen Messwerte.").assertExists()
            compose.onNodeWithText("Schließen").performClick()
            compose.onNodeWithText(str(R.string.pm_details_title)).assertDoesNotExist()

            compose.onNodeWithText(str(R.string.pm_options)).performClick()
            compose.onNodeWithText(str(R.string.pm_options_title)).assertExists()
            // The first management button opens the update center.
            compose.onNodeWithText("Einstellungen").performScrollTo().performClick()
            val started = shadowOf(context as Application).nextStartedActivity
            assertEquals("com.belvetec.ang.ui.mobile.CheckUpdateActivity", started.component?.className)
            compose.onNodeWithText(str(R.string.pm_options_title)).assertDoesNotExist()
            assertNull(vm.uiState.value.shareQRCodeBitmap)
        }
    }
}
