/*
 * Lists subscriptions held by SubscriptionsViewModel and sends user actions back to it. The
 * activity collects the view model's subscription list and updating flag as Compose state and
 * passes them, with callbacks, into SubSettingScreen. The screen builds one SubscriptionCard per
 * entry, keyed by subscription id, and owns the short-lived state of the delete and QR dialogs.
 * Editing opens SubEditActivity with the id in an extra, and onResume reloads the view model so
 * changes made there show on return.
 */
package com.belvetec.ang.ui.mobile

import android.content.Intent
import android.graphics.Bitmap
import android.widget.Toast
import androidx.activity.viewModels
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.belvetec.ang.R
import com.belvetec.ang.dto.entities.SubscriptionItem
import com.belvetec.ang.dto.entities.SubscriptionUsageInfo
import com.belvetec.ang.handler.SubscriptionInfoParser
import com.belvetec.ang.ui.mobile.base.BaseComponentActivity
import com.belvetec.ang.ui.mobile.compose.AppTopBar
import com.belvetec.ang.ui.mobile.compose.NavigationBarsSpacer
import com.belvetec.ang.util.QRCodeEncoder
import com.belvetec.ang.util.Utils
import com.belvetec.ang.vm.SubscriptionsViewModel
import java.text.DateFormat
import java.util.Date
import java.util.Locale

/**
 * The subscriptions list that the drawer opens: add, update all, and per subscription refresh,
 * share, edit and delete.
 */
class SubSettingActivity : BaseComponentActivity() {
    /**
     * viewModels() scopes the view model to the activity, so it outlives rotation along with its
     * flows.
     */
    private val viewModel: SubscriptionsViewModel by viewModels()

    // The edit screen writes the store directly, so the list is read again on each return.
    override fun onResume() {
        super.onResume()
        viewModel.reload()
    }

    @Composable
    override fun ScreenContent() {
        // collectAsState turns each flow into state, so a new list or a change in updating
        // recomposes the screen.
        val subscriptions by viewModel.subscriptions.collectAsState()
        val updating by viewModel.updating.collectAsState()
        // The update and delete actions go straight to view model methods, so the screen only
        // reports ids.
        SubSettingScreen(
            subscriptions = subscriptions,
            updating = updating,
            onBack = { finish() },
            onEdit = { subId ->
                startActivity(Intent(this, SubEditActivity::class.java).putExtra("subId", subId))
            },
            onUpdateAll = viewModel::updateAll,
            onRefresh = viewModel::updateOne,
            onDelete = viewModel::deleteSubscription,
        )
    }
}

/**
 * Holds no data beyond the dialog state; everything else arrives as parameters, and every action
 * leaves through a callback.
 */
@Composable
private fun SubSettingScreen(
    subscriptions: List<Pair<String, SubscriptionItem>>,
    updating: Boolean,
    onBack: () -> Unit,
    onEdit: (String) -> Unit,
    onUpdateAll: () -> Unit,
    onRefresh: (String) -> Unit,
    onDelete: (String) -> Unit,
) {
    val context = LocalContext.current
    // Set by a card's delete button and cleared by either dialog button or by dismissal; while it
    // is non-null, the confirmation shows.
    var deleteTarget by remember { mutableStateOf<SubscriptionDeleteTarget?>(null) }
    // While non-null, the QR dialog shows. It is held only by remember, so recreation closes the
    // dialog.
    var qrBitmap by remember { mutableStateOf<Bitmap?>(null) }

    Scaffold(
        topBar = {
            AppTopBar(
                title = stringResource(R.string.title_sub_setting),
                onBackClick = onBack,
                busy = updating,
                actions = {
                    // An empty id opens the editor for a new subscription.
                    IconButton(onClick = { onEdit("") }, content = addSubscriptionIcon)
                    IconButton(onClick = onUpdateAll, enabled = !updating, content = updateSubscriptionsIcon)
                },
            )
        },
    ) { padding ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The empty hint is an extra item, and the spacer item still follows it.
            if (subscriptions.isEmpty()) {
                item { Text(stringResource(R.string.sub_empty), Modifier.padding(16.dp)) }
            }
            // Keying by subscription id keeps each card's remembered menu state with its own entry
            // when entries move or are removed.
            items(subscriptions, key = { it.first }) { (subId, item) ->
                SubscriptionCard(
                    item = item,
                    updating = updating,
                    onRefresh = { onRefresh(subId) },
                    onShare = { action ->
                        when (action) {
                            // Encodes the URL at 512 pixels; assigning the bitmap opens the dialog
                            // below, and a null result opens nothing.
                            SubscriptionShareAction.QRCode -> qrBitmap = QRCodeEncoder.encode(item.url, 512)
                            SubscriptionShareAction.Clipboard -> {
                                // Copies the subscription URL itself, not a QR image, and confirms
                                // with a short toast.
                                Utils.setClipboard(context, item.url)
                                Toast.makeText(context, R.string.toast_success, Toast.LENGTH_SHORT).show()
                            }
                        }
                    },
                    onEdit = { onEdit(subId) },
                    onDelete = { deleteTarget = SubscriptionDeleteTarget(subId, item.remarks) },
                )
            }
            // The spacer keeps the last card clear of the navigation bar.
            item { NavigationBarsSpacer() }
        }
    }

    // The id and remarks are captured when delete is tapped, so the dialog text and the deleted id
    // stay paired even if the list changes in the meantime.
    deleteTarget?.let { target ->
        AlertDialog(
            onDismissRequest = { deleteTarget = null },
            text = { Text(stringResource(R.string.sub_delete_confirm, target.name)) },
            confirmButton = {
                TextButton(onClick = { deleteTarget = null; onDelete(target.guid) }) { Text(stringResource(R.string.ok)) }
            },
            dismissButton = {
                TextButton(onClick = { deleteTarget = null }) { Text(stringResource(R.string.cancel)) }
            },
        )
    }

    // This dialog only displays; its single button and dismissal both clear the bitmap.
    qrBitmap?.let { bitmap ->
        AlertDialog(
            onDismissRequest = { qrBitmap = null },
            text = {
                Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                    // The image has a fixed size of 240 dp, so the 512-pixel bitmap is scaled to
                    // fit.
                    Image(bitmap.asImageBitmap(), stringResource(R.string.share_subscription_qrcode), Modifier.size(240.dp))
                }
            },
            confirmButton = { TextButton(onClick = { qrBitmap = null }) { Text(stringResource(R.string.ok)) } },
        )
    }
}

/**
 * Each card renders one item and raises its events; it holds no state besides its own share menu.
 */
@Composable
private fun SubscriptionCard(
    item: SubscriptionItem,
    updating: Boolean,
    onRefresh: () -> Unit,
    onShare: (SubscriptionShareAction) -> Unit,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
) {
    val context = LocalContext.current
    // The share menu state is per card, so opening one card's menu leaves the others closed.
    var showShare by remember { mutableStateOf(false) }
    OutlinedCard(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp),
    ) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(item.remarks, style = MaterialTheme.typography.titleMedium)
            if (item.url.isNotBlank()) {
                // The URL is cut to a single line so long links do not stretch the card.
                Text(item.url, style = MaterialTheme.typography.bodySmall, maxLines = 1)
            }
            if (!item.enabled) {
                Text(stringResource(R.string.sub_disabled), color = MaterialTheme.colorScheme.error)
            }
            // Usage is optional. Link taps open through Utils.openUri with this card's context.
            item.usage?.let { SubscriptionUsage(it) { url -> Utils.openUri(context, url) } }
            // A lastUpdated of 0 or less hides the line. Otherwise the value is treated as
            // milliseconds and formatted as date and time in the device locale.
            if (item.lastUpdated > 0) {
                Text(
                    stringResource(R.string.sub_last_updated, DateFormat.getDateTimeInstance().format(Date(item.lastUpdated))),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                // Only a subscription with a URL has something to fetch or share.
                if (item.url.isNotBlank()) {
                    // Refresh is disabled while any update runs, the same flag that disables
                    // update-all.
                    IconButton(onClick = onRefresh, enabled = !updating, content = refreshSubscriptionIcon)
                    Box {
                        IconButton(onClick = { showShare = true }, content = shareSubscriptionIcon)
                        DropdownMenu(expanded = showShare, onDismissRequest = { showShare = false }) {
                            // One menu item per enum entry, in declaration order, each labelled by
                            // its labelRes.
                            SubscriptionShareAction.entries.forEach { action ->
                                DropdownMenuItem(
                                    text = { Text(stringResource(action.labelRes)) },
                                    onClick = { showShare = false; onShare(action) },
                                )
                            }
                        }
                    }
                }
                // Edit and delete are always shown, even for a subscription without a URL.
                IconButton(onClick = onEdit, content = editSubscriptionIcon)
                IconButton(onClick = onDelete, content = deleteSubscriptionIcon)
            }
        }
    }
}

/**
 * Every part is optional and shown only when its data is present, so an empty usage block renders
 * nothing but an empty Row.
 */
@Composable
private fun SubscriptionUsage(usage: SubscriptionUsageInfo, onOpen: (String) -> Unit) {
    usage.profileTitle?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }
    // The traffic line appears only when some counter is positive. With upload 1536, download 0
    // and total 0, it gets "1.5 KB", "0 B" and "∞".
    if (usage.uploadBytes > 0 || usage.downloadBytes > 0 || usage.totalBytes > 0) {
        Text(
            stringResource(
                R.string.sub_usage,
                formatBytes(usage.uploadBytes),
                formatBytes(usage.downloadBytes),
                // A total of 0 means no limit was sent.
                if (usage.totalBytes > 0) formatBytes(usage.totalBytes) else "∞",
            ),
            style = MaterialTheme.typography.bodySmall,
        )
    }
    // The parser normalises the expiry to Unix seconds.
    if (usage.expireAtMillis > 0) {
        // Date takes milliseconds, so the seconds are multiplied by 1000; 60 s becomes 60000 ms.
        Text(
            stringResource(R.string.sub_expire, DateFormat.getDateInstance().format(Date(usage.expireAtMillis * 1000L))),
            style = MaterialTheme.typography.bodySmall,
        )
    }
    // The support and web links sit side by side. Each button appears only when its URL is
    // present, and a link that isTelegramLink accepts gets the Telegram label.
    Row {
        usage.supportUrl?.let { url ->
            TextButton(onClick = { onOpen(url) }) {
                Text(stringResource(if (SubscriptionInfoParser.isTelegramLink(url)) R.string.sub_support_telegram else R.string.sub_support))
            }
        }
        usage.webPageUrl?.let { url ->
            TextButton(onClick = { onOpen(url) }) {
                Text(stringResource(if (SubscriptionInfoParser.isTelegramLink(url)) R.string.sub_web_telegram else R.string.sub_web_page))
            }
        }
    }
}

// Binary units, one decimal: 1536 bytes reads "1.5 KB".
private fun formatBytes(bytes: Long): String {
    // Values below 1024 print as whole bytes, such as "512 B".
    if (bytes < 1024) return "$bytes B"
    val units = listOf("KB", "MB", "GB", "TB", "PB")
    // For 5368709120 bytes: dividing once gives 5242880 KB, and the loop takes it to 5120 MB and
    // then 5.0 GB.
    var value = bytes / 1024.0
    var unit = 0
    // The loop stops at PB, so larger values print as a large number of PB.
    while (value >= 1024 && unit < units.lastIndex) {
        value /= 1024
        unit++
    }
    // Locale.US keeps the decimal separator a dot whatever the device locale is.
    return String.format(Locale.US, "%.1f %s", value, units[unit])
}
