package com.belvetec.ang.ui.mobile

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.belvetec.ang.R
import com.belvetec.ang.dto.EConfigType
import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.dto.entities.SubscriptionItem
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.util.Utils
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class SubscriptionsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private fun str(id: Int) = context.getString(id)

    private fun editor(subId: String) = ActivityScenario.launch<SubEditActivity>(
        Intent(context, SubEditActivity::class.java).putExtra("subId", subId)
    )

    @Test
    fun addFromListThenSaveAndRefuseEmptyRemarks() {
        ActivityScenario.launch(SubSettingActivity::class.java).use { list ->
            compose.onNodeWithContentDescription(str(R.string.acc_add_subscription)).performClick()
            list.onActivity { assertEquals("", shadowOf(it).nextStartedActivity.getStringExtra("subId")) }
        }
        editor("").use { scenario ->
            compose.onNodeWithContentDescription(str(R.string.acc_save)).performClick()
            assertTrue(MmkvManager.decodeSubscriptions().isEmpty())
            // The editor shows its own notice, hosted by the base activity.
            compose.waitUntil(5_000) { compose.onAllNodesWithText(str(R.string.sub_remarks_required)).fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithTag(str(R.string.sub_remarks)).performTextReplacement("Work")
            compose.onNodeWithTag(str(R.string.sub_url)).performTextReplacement("javascript:alert(1)")
            compose.onNodeWithContentDescription(str(R.string.acc_save)).performClick()
            assertTrue(MmkvManager.decodeSubscriptions().isEmpty())
            compose.onNodeWithTag(str(R.string.sub_url)).performTextReplacement("https://sub.example/a")
            compose.onNodeWithContentDescription(str(R.string.acc_save)).performClick()
            compose.waitForIdle()
            val saved = MmkvManager.decodeSubscriptions().single().second
            assertEquals("Work" to "https://sub.example/a", saved.remarks to saved.url)
            scenario.onActivity { assertTrue(it.isFinishing) }
        }
    }

    @Test
    fun editKeepsIdAndDeleteAsksFirst() {
        val id = MmkvManager.encodeSubscription("", SubscriptionItem(remarks = "Old", url = "https://sub.example/b"))
        MmkvManager.encodeServerConfig("", ProfileItem(EConfigType.VLESS, subscriptionId = id, remarks = "p"))
        editor(id).use {
            compose.onNodeWithTag(str(R.string.sub_remarks)).performTextReplacement("New")
            compose.onNodeWithContentDescription(str(R.string.acc_save)).performClick()
            compose.waitForIdle()
            assertEquals("New", MmkvManager.decodeSubscription(id)?.remarks)
        }
        ActivityScenario.launch(SubSettingActivity::class.java).use {
            compose.onNodeWithContentDescription(str(R.string.acc_delete)).performClick()
            compose.onNodeWithText(str(R.string.cancel)).performClick()
            assertEquals("New", MmkvManager.decodeSubscription(id)?.remarks)
            compose.onNodeWithContentDescription(str(R.string.acc_delete)).performClick()
            compose.onNodeWithText(str(R.string.ok)).performClick()
            compose.waitForIdle()
            assertNull(MmkvManager.decodeSubscription(id))
            assertTrue(MmkvManager.decodeServerList(id).isEmpty())
        }
    }

    @Test
    fun refreshImportsLinksAndUsageFromHeadersThenShares() {
        val link = "vless://0f6a4c2e-1a63-4a2b-9f3d-6d1f0a3b9c11@node.example:443?type=tcp&security=tls#Node%20A"
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/sub") { exchange ->
                val body = Utils.encode(link).toByteArray()
                exchange.responseHeaders.add("subscription-userinfo", "upload=100; download=200; total=1000; expire=1800000000")
                exchange.responseHeaders.add("profile-title", "base64:" + Utils.encode("My Plan"))
                exchange.responseHeaders.add("subscription-support-url", "https://t.me/support")
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            start()
        }
        try {
            val url = "http://127.0.0.1:${server.address.port}/sub"
            val id = MmkvManager.encodeSubscription("", SubscriptionItem(remarks = "Local", url = url))
            ActivityScenario.launch(SubSettingActivity::class.java).use {
                compose.onNodeWithContentDescription(str(R.string.title_sub_update)).performClick()
                // The list shows the support link once the update has stored the parsed headers.
                compose.waitUntil(10_000) {
                    compose.onAllNodesWithText(str(R.string.sub_support_telegram)).fetchSemanticsNodes().isNotEmpty()
                }
                val guid = MmkvManager.decodeServerList(id).single()
                assertEquals("Node A", MmkvManager.decodeServerConfig(guid)?.remarks)
                val usage = MmkvManager.decodeSubscription(id)!!.usage!!
                assertEquals(listOf(100L, 200L, 1000L, 1800000000L), listOf(usage.uploadBytes, usage.downloadBytes, usage.totalBytes, usage.expireAtMillis))
                assertEquals("My Plan", usage.profileTitle)

                listOf(R.string.share_subscription_clipboard, R.string.share_subscription_qrcode).forEach {
                    compose.onNodeWithContentDescription(str(R.string.acc_share_subscription)).performClick()
                    compose.onNodeWithText(str(it)).performClick()
                }
                val clipboard = context.getSystemService(ClipboardManager::class.java)!!
                assertEquals(url, clipboard.primaryClip?.getItemAt(0)?.text.toString())
                compose.onNode(hasContentDescription(str(R.string.share_subscription_qrcode))).assertExists()
            }
        } finally {
            server.stop(0)
        }
    }
}
