/*
 * Checks the two profile editors on stored VLESS profiles: the proxy chain editor started from the
 * main screen's Import dialog, and the single-profile editor opened for a stored guid. The chain
 * test captures the intent the main screen starts, launches the editor with it, builds and saves a
 * chain, then relaunches the main screen to find the chain in its list. The edit test replaces
 * fields, saves and reads the profile back from the store.
 */
package com.belvetec.ang.ui.mobile.server

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.belvetec.ang.R
import com.belvetec.ang.dto.EConfigType
import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.ui.mobile.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class ServerEditorsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private fun str(id: Int) = context.getString(id)
    /**
     * Stores a VLESS profile on port 443 whose address is the remarks plus .example, for example
     * first.example, and returns the guid encodeServerConfig gives back.
     */
    private fun store(remarks: String) =
        MmkvManager.encodeServerConfig("", ProfileItem(EConfigType.VLESS, remarks = remarks, address = "$remarks.example", port = 443, id = "u"))

    @Test
    fun chainStartedFromImportDialogSavedAndListed() {
        val first = store("first")
        val second = store("second")
        // The main screen's Import dialog starts the editor with no guid.
        val editor = ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText(str(R.string.pm_import)).performClick()
            compose.onNodeWithText(str(R.string.proxymg_new_proxy_chain)).performClick()
            // Robolectric records the started intent without running the editor; it is the block's
            // result, so the main screen is closed before the editor is launched.
            shadowOf(context as Application).nextStartedActivity
        }
        assertNull(editor.getStringExtra("guid"))
        ActivityScenario.launch<ServerProxyChainActivity>(editor).use {
            // Fields are found by test tags that equal their label strings.
            compose.onNodeWithTag(str(R.string.server_remarks)).performTextReplacement("Chain")
            listOf("first", "second").forEach { name ->
                compose.onNodeWithContentDescription(str(R.string.acc_add_member)).performClick()
                compose.onNodeWithText(name).performClick()
            }
            // Removing the first listed member leaves only second, which the stored members must
            // then show.
            compose.onAllNodesWithContentDescription(str(R.string.acc_remove))[0].performClick()
            compose.onNodeWithContentDescription(str(R.string.acc_save)).performClick()
            compose.waitForIdle()
        }
        val chain = MmkvManager.decodeAllServerList().mapNotNull { MmkvManager.decodeServerConfig(it) }
            .single { it.configType == EConfigType.PROXY_CHAIN }
        assertEquals("Chain", chain.remarks)
        assertEquals(listOf(second), chain.members)
        // The two guids must differ, or the members check could not tell which member was removed.
        check(first != second)
        ActivityScenario.launch(MainActivity::class.java).use {
            // The list is read on the IO threads and published through the main looper.
            compose.waitUntil(5_000) {
                // Idling the main looper inside the wait lets the published list reach the screen
                // between polls.
                shadowOf(Looper.getMainLooper()).idle()
                compose.onAllNodes(hasScrollToIndexAction()).fetchSemanticsNodes().isNotEmpty()
            }
            // Scrolls the list until the chain's row is composed, since a lazy list may have no
            // nodes for rows off screen.
            compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("Chain"))
            compose.onNodeWithText("proxy_chain").assertExists()
        }
    }

    @Test
    fun profileEditedAndSaved() {
        val guid = store("edit-me")
        ActivityScenario.launch<ServerActivity>(Intent(context, ServerActivity::class.java).putExtra("guid", guid)).use { scenario ->
            compose.onNodeWithTag(str(R.string.server_address)).performTextReplacement("other.example")
            compose.onNodeWithTag(str(R.string.server_port)).performTextReplacement("8443")
            compose.onNodeWithContentDescription(str(R.string.acc_save)).performClick()
            compose.waitForIdle()
            // Saving finishes the editor.
            scenario.onActivity { check(it.isFinishing) }
        }
        val saved = MmkvManager.decodeServerConfig(guid)!!
        // Remarks were not touched and must survive the save; the port text is stored as the Int
        // 8443.
        assertEquals(Triple("edit-me", "other.example", 8443), Triple(saved.remarks, saved.address, saved.port))
    }
}
