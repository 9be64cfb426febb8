/*
 * Edits one proxy chain: the activity resolves the chain in onCreate, then ScreenContent hands it,
 * with the list of simple profiles, to ProxyChainScreen. The screen keeps its own editable remarks
 * and ordered member guids and returns them through onSave or onDelete. The activity checks the
 * values, writes them through MmkvManager and finishes with RESULT_OK. chain and stored are set
 * before super.onCreate, so they are ready whenever ScreenContent runs.
 */
package com.belvetec.ang.ui.mobile.server

import android.os.Bundle
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.belvetec.ang.R
import com.belvetec.ang.dto.EConfigType
import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.extension.isComplexType
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.ui.mobile.EditorTextField
import com.belvetec.ang.ui.mobile.base.BaseComponentActivity
import com.belvetec.ang.ui.mobile.compose.AppDivider
import com.belvetec.ang.ui.mobile.compose.AppTopBar
import com.belvetec.ang.ui.mobile.compose.InputField
import com.belvetec.ang.ui.mobile.compose.LocalEditorFocus
import com.belvetec.ang.ui.mobile.compose.rememberEditorFocus

/**
 * Editor of a proxy chain (extra "guid"; none or unknown starts a new chain in the group of extra
 * "subscriptionId"): remarks and the member profiles in the order traffic passes them.
 */
class ServerProxyChainActivity : BaseComponentActivity() {
    /**
     * lazy, so the intent is read on first use in onCreate and not at construction, when the
     * activity has no intent yet.
     */
    private val editGuid by lazy { intent.getStringExtra("guid").orEmpty() }
    /**
     * The loaded or new chain; save replaces only remarks and members through copy, so every other
     * field is kept as it was.
     */
    private lateinit var chain: ProfileItem
    /**
     * True only when the guid matched a saved profile. It decides whether the delete button shows
     * and whether save overwrites editGuid or creates a new entry.
     */
    private var stored = false

    override fun onCreate(savedInstanceState: Bundle?) {
        // An empty guid skips the lookup altogether; a non-empty guid that decodes to null leaves
        // existing null.
        val existing = editGuid.takeIf { it.isNotEmpty() }?.let { MmkvManager.decodeServerConfig(it) }
        stored = existing != null
        chain = existing ?: ProfileItem(
            EConfigType.PROXY_CHAIN,
            subscriptionId = intent.getStringExtra("subscriptionId").orEmpty(),
        )
        super.onCreate(savedInstanceState)
    }

    @Composable
    override fun ScreenContent() {
        ProxyChainScreen(
            chain = chain,
            stored = stored,
            // Members are simple profiles: a chain inside a chain is not offered.
            candidates = remember {
                // Every saved profile that decodes and is not a complex type, paired with its
                // guid, in the store's list order. mapNotNull drops the rest. remember has no
                // keys, so this is read once and profiles saved elsewhere while the editor is open
                // do not appear.
                MmkvManager.decodeAllServerList().mapNotNull { guid ->
                    MmkvManager.decodeServerConfig(guid)?.takeIf { !it.configType.isComplexType() }?.let { guid to it }
                }
            },
            onBack = { finish() },
            onSave = { remarks, members -> save(remarks, members) },
            onDelete = {
                MmkvManager.removeServer(editGuid)
                setResult(RESULT_OK)
                finish()
            },
        )
    }

    /**
     * Blank remarks are checked first, so when both checks fail only the remarks message shows.
     * members is the screen's live state list and is copied with toList() before encoding, so
     * later UI changes cannot alter the stored item.
     */
    private fun save(remarks: String, members: List<String>) {
        val message = when {
            remarks.isBlank() -> R.string.server_remarks_required
            members.isEmpty() -> R.string.server_proxy_chain_empty
            else -> null
        }
        if (message != null) {
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
            return
        }
        // An empty guid makes the store assign a new one.
        MmkvManager.encodeServerConfig(if (stored) editGuid else "", chain.copy(remarks = remarks.trim(), members = members.toList()))
        Toast.makeText(this, R.string.toast_success, Toast.LENGTH_SHORT).show()
        // Set only after a successful write; the validation path returns before any result is set.
        setResult(RESULT_OK)
        finish()
    }
}

/**
 * Keeps the edit state local and reports through callbacks; it never reads or writes the store
 * itself.
 */
@Composable
private fun ProxyChainScreen(
    chain: ProfileItem,
    stored: Boolean,
    candidates: List<Pair<String, ProfileItem>>,
    onBack: () -> Unit,
    onSave: (String, List<String>) -> Unit,
    onDelete: () -> Unit,
) {
    // rememberSaveable keeps typed remarks across recreation. members below uses plain remember,
    // so after recreation the member list starts again from chain.members.
    var remarks by rememberSaveable { mutableStateOf(chain.remarks) }
    // A snapshot state list, so adding and removing recompose the rows. It is filled from a copy
    // of chain.members, so chain is untouched until save.
    val members = remember { mutableStateListOf<String>().apply { addAll(chain.members) } }
    var picking by remember { mutableStateOf(false) }
    var confirmDelete by remember { mutableStateOf(false) }
    // Guid-to-profile lookup for the member rows. It is rebuilt only when the candidates list
    // instance changes.
    val byGuid = remember(candidates) { candidates.toMap() }
    val editorFocus = rememberEditorFocus()

    Scaffold(
        topBar = {
            AppTopBar(
                title = stringResource(R.string.title_server_proxy_chain),
                onBackClick = onBack,
                actions = {
                    IconButton(onClick = { picking = true }, content = ServerEditorSlots.addMemberIcon)
                    if (stored) {
                        // Only a stored chain has something to delete.
                        IconButton(onClick = { confirmDelete = true }, content = ServerEditorSlots.deleteIcon)
                    }
                    IconButton(onClick = { onSave(remarks, members) }, content = ServerEditorSlots.saveIcon)
                },
            )
        },
    ) { padding ->
        CompositionLocalProvider(LocalEditorFocus provides editorFocus) {
            // Remarks field first, then the members header, then one row per member in chain
            // order.
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding),
            ) {
                item {
                    EditorTextField(
                        InputField(stringResource(R.string.server_remarks), remarks),
                        { remarks = it },
                        Modifier.padding(16.dp),
                    )
                }
                // The LazyItemScope receiver of membersText matches item's content parameter, so
                // it is passed directly.
                item(content = ServerEditorSlots.membersText)
                // No item key is given, so rows are matched by position and the shown number is
                // index + 1.
                itemsIndexed(members) { index, guid ->
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Null for any guid that is not among the candidates. Besides a deleted
                        // profile, that includes one that no longer decodes or that has become a
                        // complex type.
                        val member = byGuid[guid]
                        Column(Modifier.weight(1f)) {
                            // A member deleted since the chain was saved still shows, by its guid.
                            Text("${index + 1}. ${member?.remarks ?: guid}", style = MaterialTheme.typography.bodyLarge)
                            // The address line appears only when the profile is known.
                            member?.let {
                                Text("${it.address}:${it.port}", style = MaterialTheme.typography.bodySmall)
                            }
                        }
                        // Removes by position, so only the tapped entry goes even if the same guid
                        // appears twice.
                        IconButton(onClick = { members.removeAt(index) }, content = ServerEditorSlots.removeIcon)
                    }
                    // A divider follows every member row, including the last.
                    AppDivider()
                }
            }
        }
    }

    // Picker dialog for adding one member per opening.
    if (picking) {
        AlertDialog(
            onDismissRequest = { picking = false },
            title = { Text(stringResource(R.string.acc_add_member)) },
            text = {
                LazyColumn(Modifier.heightIn(max = 400.dp)) {
                    // Built inside the LazyColumn builder, which reads members, so it follows the
                    // current list. Example: candidates A, B, C with members [B] offer A and C.
                    val available = candidates.filter { it.first !in members }
                    // Shown when no profile is saved or every candidate is already in the chain.
                    if (available.isEmpty()) item { Text(stringResource(R.string.server_proxy_chain_no_profiles)) }
                    // A tap appends the guid at the end of the list, making it the last hop, and
                    // closes the dialog.
                    itemsIndexed(available) { _, (guid, profile) ->
                        Text(
                            profile.remarks,
                            Modifier
                                .fillMaxWidth()
                                .clickable { members.add(guid); picking = false }
                                .padding(vertical = 12.dp),
                        )
                    }
                }
            },
            confirmButton = { TextButton(onClick = { picking = false }) { Text(stringResource(R.string.cancel)) } },
        )
    }

    // The confirmation names chain.remarks, the saved name, not the remarks being edited.
    if (confirmDelete) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            text = { Text(stringResource(R.string.server_delete_confirm, chain.remarks)) },
            confirmButton = {
                TextButton(onClick = { confirmDelete = false; onDelete() }) { Text(stringResource(R.string.ok)) }
            },
            dismissButton = {
                TextButton(onClick = { confirmDelete = false }) { Text(stringResource(R.string.cancel)) }
            },
        )
    }
}
