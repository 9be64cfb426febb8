/*
 * Runs the TV main screen under Robolectric with the television qualifier, seeded with three VLESS
 * profiles in one subscription before TvMainActivity is launched. A RuleChain puts the seeding
 * resource outside the compose rule, so the store is filled before the activity reads it. Tests
 * wait for the screen's first focus, then drive it with D-pad keys, clicks and text input, and
 * check both the nodes shown and what MmkvManager holds afterwards: the selected server, stored
 * order, deleted profiles and groups.
 */
package com.belvetec.ang.ui.tv.main

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.input.key.Key
import androidx.lifecycle.Lifecycle
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsFocused
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.requestFocus
import androidx.test.core.app.ApplicationProvider
import com.belvetec.ang.R
import com.belvetec.ang.dto.EConfigType
import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.dto.entities.SubscriptionItem
import com.belvetec.ang.handler.MmkvManager
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "television")
class TvMainScreenTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private lateinit var subId: String
    /**
     * Profile guids by remarks, filled by the seed, so tests can compare the store with known
     * profiles.
     */
    private val guids = mutableMapOf<String, String>()

    // Profiles are stored before the rule launches TvMainActivity.
    private val seed = object : ExternalResource() {
        override fun before() {
            MmkvManager.encodeSettings("pref_mode", "PROXY")
            // Sub A's id is kept for reading its stored order and for checking which group is
            // selected.
            subId = MmkvManager.encodeSubscription("", SubscriptionItem(remarks = "Sub A"))
            listOf("alpha", "beta", "gamma").forEach { name ->
                guids[name] = MmkvManager.encodeServerConfig(
                    "",
                    ProfileItem(EConfigType.VLESS, subscriptionId = subId, remarks = name, address = "127.0.0.1", port = 1, id = "u"),
                )
            }
        }
    }
    private val compose = createAndroidComposeRule<TvMainActivity>()

    @get:Rule val rules: RuleChain = RuleChain.outerRule(seed).around(compose)

    private fun str(id: Int) = context.getString(id)
    private fun row(name: String) = compose.onNodeWithText(name)
    /**
     * Focuses the node, then sends each key to whatever holds focus at that moment, since a key
     * may move focus to another node.
     */
    private fun press(node: SemanticsNodeInteraction, keys: List<Key>) {
        node.requestFocus()
        keys.forEach { key -> compose.onNode(isFocused()).performKeyInput { pressKey(key) } }
        compose.waitForIdle()
    }
    private fun wait(check: () -> Boolean) = compose.waitUntil(5_000, check)

    // The screen places its first focus once the lists are loaded; keys sent earlier would race it.
    private fun settle() = wait { compose.onAllNodes(isFocused()).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Finds a row's button by its description, limited to nodes under the node that shows the
     * row's name, so the same button on different rows is told apart.
     */
    private fun rowButton(name: String, description: Int) =
        compose.onNode(hasContentDescription(str(description)) and hasAnyAncestor(hasText(name)))

    @Test
    fun startShowsTabsAndRowsAndCentreKeySelectsRow() {
        settle()
        // Nothing is selected yet, so the first focus is the toolbar's Start.
        compose.onNode(hasContentDescription(str(R.string.acc_start))).assertIsFocused()
        compose.onNodeWithText(str(R.string.filter_config_all)).assertExists()
        compose.onNodeWithText("Sub A", substring = true).assertExists()
        listOf("alpha", "beta", "gamma").forEach { row(it).assertExists() }
        compose.onNodeWithText(str(R.string.connection_not_connected)).assertExists()

        // Centre on the focused row selects it; the store is polled because the selection lands
        // after the key.
        press(row("beta"), listOf(Key.DirectionCenter))
        wait { MmkvManager.getSelectServer() == guids["beta"] }
    }

    @Test
    fun eachTabCountsItsOwnGroup() {
        settle()
        // A profile outside Sub A: the all-servers group holds four, Sub A still three.
        MmkvManager.encodeServerConfig("", ProfileItem(EConfigType.VLESS, remarks = "delta", address = "127.0.0.1", port = 1, id = "u"))
        // The list is reloaded on the UI thread, and the wait ends once the cache holds all four,
        // before the tab labels are checked.
        compose.runOnUiThread { compose.activity.mainViewModel.reloadServerList() }
        wait { compose.activity.mainViewModel.serversCache.value.size == 4 }
        compose.waitForIdle()
        // The label is the group name with its own count, here 3 and not 4.
        compose.onNodeWithText("Sub A (3)").assertExists()
    }

    @Test
    fun rowDeletedThroughConfirmation() {
        settle()
        rowButton("gamma", R.string.acc_delete).performClick()
        compose.onNodeWithText(str(R.string.confirm_delete_profile)).assertExists()
        // Cancel keeps the row; Delete removes it from the store and the list.
        compose.onNodeWithText(str(R.string.act_cancel)).performClick()
        row("gamma").assertExists()
        rowButton("gamma", R.string.acc_delete).performClick()
        compose.onNodeWithText(str(R.string.tv_delete)).performClick()
        wait { MmkvManager.decodeServerConfig(guids.getValue("gamma")) == null }
        wait { compose.onAllNodes(hasText("gamma")).fetchSemanticsNodes().isEmpty() }
        // The remaining profiles keep their stored order in Sub A.
        assertEquals(listOf(guids["alpha"], guids["beta"]), MmkvManager.decodeServerList(subId))
    }

    @Test
    fun longPressThenDirectionKeyMovesRow() {
        settle()
        // Only a real group, unsearched, can be reordered.
        compose.onNodeWithText("Sub A", substring = true).performClick()
        // The wait ends once the view model reports Sub A selected, so the long press acts in that
        // group.
        wait { compose.activity.mainViewModel.uiState.value.selectedGroupId == subId }
        row("alpha").requestFocus()
        compose.onNode(isFocused()).performKeyInput {
            // Holding Centre for a second of event time makes a long press rather than a click.
            keyDown(Key.DirectionCenter)
            advanceEventTime(1_000)
            keyUp(Key.DirectionCenter)
        }
        compose.waitForIdle()
        // Down then moves alpha below beta, and the stored order of Sub A shows the swap.
        press(row("alpha"), listOf(Key.DirectionDown, Key.DirectionCenter))
        wait { MmkvManager.decodeServerList(subId) == listOf(guids["beta"], guids["alpha"], guids["gamma"]) }
        // The long press moved the row instead of selecting it.
        assertEquals(null, MmkvManager.getSelectServer())
    }

    @Test
    fun drawerOpensFromFirstTabAndFocusComesBack() {
        settle()
        val allTab = compose.onNodeWithText(str(R.string.filter_config_all))
        // Left from the first tab opens the drawer with focus on its Subscriptions entry.
        press(allTab, listOf(Key.DirectionLeft))
        compose.onNodeWithText(str(R.string.drawer_subscriptions)).assertIsFocused()
        // Back closes the drawer, leaving no Subscriptions node, and focus returns to the All tab.
        compose.onNode(isFocused()).performKeyInput { pressKey(Key.Back) }
        compose.waitForIdle()
        compose.onAllNodes(hasText(str(R.string.drawer_subscriptions))).fetchSemanticsNodes().let { assertEquals(0, it.size) }
        allTab.assertIsFocused()
    }

    @Test
    fun searchFiltersRowsAndMoreDeletesTheGroupAfterConfirmation() {
        settle()
        val search = compose.onNode(hasContentDescription(str(R.string.acc_search)))
        search.performClick()
        // Typing into the only text field filters rows; bet matches beta alone, so alpha
        // disappears.
        compose.onNode(hasSetTextAction()).performTextInput("bet")
        wait { compose.onAllNodes(hasText("alpha")).fetchSemanticsNodes().isEmpty() }
        row("beta").assertExists()
        // Search again closes the field and brings the whole list back.
        search.performClick()
        wait { compose.onAllNodes(hasText("alpha")).fetchSemanticsNodes().isNotEmpty() }

        compose.onNodeWithText("Sub A", substring = true).performClick()
        compose.onNode(hasContentDescription(str(R.string.acc_more))).performClick()
        // Delete all acts on the selected Sub A; since every profile belongs to it, the full
        // server list ends empty as well.
        compose.onNodeWithText(str(R.string.tv_more_delete_all)).performClick()
        compose.onNodeWithText(str(R.string.tv_confirm_delete_all)).assertExists()
        compose.onNodeWithText(str(R.string.tv_delete)).performClick()
        wait { MmkvManager.decodeServerList(subId).isEmpty() && MmkvManager.decodeAllServerList().isEmpty() }
    }

    @Test
    fun importFromClipboardShowsTheCount() {
        settle()
        // Two lines are links and the third is not, so the import reports a count of 2.
        val links = "socks://dXNlcjpwYXNz@one.example:1080#One\ntrojan://secret@two.example:443#Two\nnot a link"
        context.getSystemService(ClipboardManager::class.java)!!.setPrimaryClip(ClipData.newPlainText("", links))
        compose.onNode(hasContentDescription(str(R.string.tv_toolbar_add))).performClick()
        compose.onNodeWithText(str(R.string.proxymg_import_clipboard)).performClick()
        wait { compose.onAllNodes(hasText(context.getString(R.string.title_import_config_count, 2))).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun gridSettingTakesEffectOnReturn() {
        settle()
        // The Settings switch stores this key; coming back to the screen reads it again.
        MmkvManager.encodeSettings("pref_double_column_display", true)
        // Moving down to STARTED and back to RESUMED pauses and resumes the activity without
        // recreating it.
        compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        // In two columns alpha and beta sit side by side, so their tops match.
        wait { row("alpha").fetchSemanticsNode().boundsInRoot.top == row("beta").fetchSemanticsNode().boundsInRoot.top }
    }
}
