/*
 * Shows the stored routing rulesets as a list and lets the user add or edit one, import a list
 * from the clipboard, or export the current one. The list is kept in a Compose state field that
 * onResume refills from MmkvManager, so replacing the field redraws the screen. Import writes the
 * store first and then replaces the field. Editing passes a position index in an Intent, so this
 * list and the editor must agree on the order of the stored rulesets.
 */
package com.belvetec.ang.ui.mobile

import android.content.Intent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.belvetec.ang.R
import com.belvetec.ang.dto.entities.RulesetItem
import com.belvetec.ang.handler.AppNotificationManager
import com.belvetec.ang.handler.AppNotificationType
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.ui.mobile.base.BaseComponentActivity
import com.belvetec.ang.ui.mobile.compose.AppDivider
import com.belvetec.ang.ui.mobile.compose.AppTopBar
import com.belvetec.ang.ui.mobile.compose.NavigationBarsSpacer
import com.belvetec.ang.util.JsonUtil
import com.belvetec.ang.util.Utils

/**
 * The routing rulesets in the order the core applies them; add and edit open RoutingEditActivity,
 * the more menu moves the whole list through the clipboard.
 */
class RoutingSettingActivity : BaseComponentActivity() {
    /**
     * This is snapshot state, so assigning a new list from onResume or an import recomposes the
     * LazyColumn; a null from the store is turned into an empty list.
     */
    private var rulesets by mutableStateOf(emptyList<RulesetItem>())

    // The editor writes the store directly, so the list is read again on each return.
    override fun onResume() {
        super.onResume()
        rulesets = MmkvManager.decodeRoutingRulesets().orEmpty()
    }

    // Position -1 opens the editor for a new ruleset.
    private fun edit(position: Int) {
        // The index is the ruleset's position in the stored list. It stays valid only while the
        // list on screen matches the store, which onResume restores on every return.
        startActivity(Intent(this, RoutingEditActivity::class.java).putExtra("position", position))
    }

    private fun importFromClipboard() {
        // A null result and an empty array both take the failure branch below, so an import can
        // never replace the stored list with nothing.
        val list = JsonUtil.fromJsonSafe(Utils.getClipboard(this), Array<RulesetItem>::class.java)
        if (list.isNullOrEmpty()) {
            AppNotificationManager.show(getString(R.string.toast_failure), AppNotificationType.ERROR)
            return
        }
        // The clipboard list replaces the stored one, as it was exported whole.
        MmkvManager.encodeRoutingRulesets(list.toMutableList())
        // The state is set from the same array that was just stored, so the new list shows at once
        // instead of after the next onResume.
        rulesets = list.toList()
        // The count is the number of array elements imported; a three-element JSON array reports
        // 3.
        AppNotificationManager.show(getString(R.string.routing_import_count, list.size), AppNotificationType.SUCCESS)
    }

    private fun exportToClipboard() {
        // Serializes the list on screen, which onResume and import keep equal to the store, so
        // pasting the text back through import restores the same list.
        Utils.setClipboard(this, JsonUtil.toJson(rulesets))
        AppNotificationManager.show(getString(R.string.toast_success), AppNotificationType.SUCCESS)
    }

    @Composable
    override fun ScreenContent() {
        // Menu visibility is held only in composition, so recreating the activity closes the menu.
        var showMenu by remember { mutableStateOf(false) }
        Scaffold(
            topBar = {
                AppTopBar(
                    title = stringResource(R.string.drawer_routing),
                    onBackClick = { finish() },
                    actions = {
                        IconButton(onClick = { edit(-1) }, content = routingAddRuleIcon)
                        Box {
                            // Wrapping the button and the DropdownMenu in one Box anchors the menu
                            // to this button.
                            IconButton(onClick = { showMenu = true }, content = routingMoreIcon)
                            DropdownMenu(expanded = showMenu, onDismissRequest = { showMenu = false }) {
                                // Each item closes the menu before it acts, so the menu is gone
                                // once the choice runs.
                                DropdownMenuItem(
                                    text = { Text(stringResource(R.string.routing_import_clipboard)) },
                                    onClick = { showMenu = false; importFromClipboard() },
                                )
                                DropdownMenuItem(
                                    text = { Text(stringResource(R.string.routing_export_clipboard)) },
                                    onClick = { showMenu = false; exportToClipboard() },
                                )
                            }
                        }
                    },
                )
            },
        ) { padding ->
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding),
            ) {
                // A fixed header item comes before the rules, so LazyColumn positions are one
                // ahead of ruleset indexes; itemsIndexed still passes the ruleset's own index to
                // edit.
                item(content = routingRuleTitleItem)
                itemsIndexed(rulesets) { index, rule ->
                    val disabled = stringResource(R.string.routing_disabled)
                    // The supporting text joins the outbound tag and the disabled label, skipping
                    // nulls. A disabled rule tagged "proxy" reads "proxy · " plus the label, and
                    // an enabled rule with no tag shows an empty line.
                    ListItem(
                        headlineContent = { Text(rule.remarks.orEmpty()) },
                        supportingContent = {
                            Text(listOfNotNull(rule.outboundTag, disabled.takeIf { !rule.enabled }).joinToString(" · "))
                        },
                        trailingContent = { IconButton(onClick = { edit(index) }, content = routingEditIcon) },
                        modifier = Modifier.clickable { edit(index) },
                    )
                    // A divider follows every rule, including the last one.
                    AppDivider()
                }
                // The spacer comes last, so the final rule can scroll clear of the navigation bar.
                item { NavigationBarsSpacer() }
            }
        }
    }
}
