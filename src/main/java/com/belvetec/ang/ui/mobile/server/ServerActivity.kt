/*
 * Edits a stored profile in place. onCreate loads the profile by the guid extra, and
 * ServerEditScreen shows one text field for each entry that fieldsFor gives for its config type.
 * Save copies the profile, writes every field's text back through its setter and hands the result
 * to save, which validates it before storing it under the same guid. Each ServerField pairs a
 * getter, used once to seed the text, with a setter that parses or trims on the way back. Delete
 * runs only after the confirmation dialog.
 */
package com.belvetec.ang.ui.mobile.server

import android.os.Bundle
import android.widget.Toast
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import com.belvetec.ang.R
import com.belvetec.ang.dto.EConfigType
import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.ui.mobile.EditorColumn
import com.belvetec.ang.ui.mobile.EditorTextField
import com.belvetec.ang.ui.mobile.base.BaseComponentActivity
import com.belvetec.ang.ui.mobile.compose.AppTopBar
import com.belvetec.ang.ui.mobile.compose.InputField
import com.belvetec.ang.ui.mobile.compose.NavigationBarsSpacer

/**
 * One editable field of a profile: its label and how it reads and writes the profile. Numbers are
 * edited as text and stored as 0 when they do not parse.
 */
private class ServerField(
    val labelRes: Int,
    val get: (ProfileItem) -> String,
    val set: ProfileItem.(String) -> Unit,
    val secret: Boolean = false,
)

private val remarksField = ServerField(R.string.server_remarks, { it.remarks }, { remarks = it })
private val addressField = ServerField(R.string.server_address, { it.address }, { address = it.trim() })
/**
 * A port of 0 or below shows as an empty box rather than "0". On write, " 443 " becomes 443 and
 * any non-number becomes 0, which save then rejects as outside 1..65535.
 */
private val portField = ServerField(R.string.server_port, { it.port.takeIf { p -> p > 0 }?.toString().orEmpty() }, { port = it.trim().toIntOrNull() ?: 0 })
private val uuidField = ServerField(R.string.server_id, { it.id }, { id = it.trim() })
/**
 * Passwords live in the same id property as the uuid field, but unlike it they are stored
 * untrimmed, so spaces around a password are kept.
 */
private val passwordField = ServerField(R.string.server_password, { it.id }, { id = it }, secret = true)
private val usernameField = ServerField(R.string.server_username, { it.username }, { username = it })
/**
 * Unlike the port, an alter id of 0 is shown as "0", and an unparseable entry also stores 0.
 */
private val alterIdField = ServerField(R.string.server_alter_id, { it.alterId.toString() }, { alterId = it.trim().toIntOrNull() ?: 0 })
private val methodField = ServerField(R.string.server_method, { it.method }, { method = it.trim() })
private val flowField = ServerField(R.string.server_flow, { it.flow }, { flow = it.trim() })

// The transport and TLS fields that vmess, vless and trojan links carry.
private val transportFields = listOf(
    ServerField(R.string.server_network, { it.network }, { network = it.trim() }),
    ServerField(R.string.server_header_type, { it.headerType }, { headerType = it.trim() }),
    ServerField(R.string.server_host, { it.host }, { host = it.trim() }),
    ServerField(R.string.server_path, { it.path }, { path = it.trim() }),
    ServerField(R.string.server_service_name, { it.serviceName }, { serviceName = it.trim() }),
    ServerField(R.string.server_stream_security, { it.security }, { security = it.trim() }),
    ServerField(R.string.server_sni, { it.sni }, { sni = it.trim() }),
    ServerField(R.string.server_alpn, { it.alpn }, { alpn = it.trim() }),
    ServerField(R.string.server_fingerprint, { it.fingerprint }, { fingerprint = it.trim() }),
)

// REALITY settings, carried by vless and trojan links.
private val realityFields = listOf(
    ServerField(R.string.server_public_key, { it.publicKey }, { publicKey = it.trim() }),
    ServerField(R.string.server_short_id, { it.shortId }, { shortId = it.trim() }),
    ServerField(R.string.server_spider_x, { it.spiderX }, { spiderX = it.trim() }),
)

/**
 * Remarks always comes first, and the rest follow in list order, which is the on-screen order.
 * Label resources must be unique within one type's list, because the editor keys its text by label
 * and two fields with one label would share a single value.
 */
private fun fieldsFor(type: EConfigType): List<ServerField> = listOf(remarksField) + when (type) {
    EConfigType.VMESS -> listOf(addressField, portField, uuidField, alterIdField, methodField) + transportFields
    EConfigType.VLESS -> listOf(addressField, portField, uuidField, flowField) + transportFields + realityFields
    EConfigType.TROJAN -> listOf(addressField, portField, passwordField, flowField) + transportFields + realityFields
    EConfigType.SHADOWSOCKS -> listOf(addressField, portField, passwordField, methodField)
    EConfigType.SOCKS, EConfigType.HTTP -> listOf(addressField, portField, usernameField, passwordField)
    // WireGuard's secret key and pre-shared key are masked. Like the port, mtu shows empty when it
    // is 0 and stores 0 on bad input.
    EConfigType.WIREGUARD -> listOf(
        addressField, portField,
        ServerField(R.string.server_secret_key, { it.secretKey }, { secretKey = it.trim() }, secret = true),
        ServerField(R.string.server_public_key, { it.publicKey }, { publicKey = it.trim() }),
        ServerField(R.string.server_pre_shared_key, { it.preSharedKey }, { preSharedKey = it.trim() }, secret = true),
        ServerField(R.string.server_local_address, { it.localAddress }, { localAddress = it.trim() }),
        ServerField(R.string.server_reserved, { it.reserved }, { reserved = it.trim() }),
        ServerField(R.string.server_mtu, { it.mtu.takeIf { m -> m > 0 }?.toString().orEmpty() }, { mtu = it.trim().toIntOrNull() ?: 0 }),
    )
    // A custom config has no fields a link carries; only its name is edited here.
    EConfigType.CUSTOM, EConfigType.PROXY_CHAIN -> emptyList()
}

/**
 * Profile editor for the types a share link describes (extra "guid"). Proxy chains have their own
 * editor, [ServerProxyChainActivity].
 */
class ServerActivity : BaseComponentActivity() {
    /**
     * An absent extra becomes an empty string, which onCreate treats as nothing to edit.
     */
    private val editGuid by lazy { intent.getStringExtra("guid").orEmpty() }
    /**
     * Set once in onCreate; null means the activity is finishing and draws nothing.
     */
    private var profile: ProfileItem? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // Read before the content is set, so the screen never composes without a profile.
        profile = editGuid.takeIf { it.isNotEmpty() }?.let { MmkvManager.decodeServerConfig(it) }
        super.onCreate(savedInstanceState)
        // An empty guid, or one whose lookup returns null, ends the screen at once, and
        // ScreenContent guards against the same null.
        if (profile == null) finish()
    }

    @Composable
    override fun ScreenContent() {
        val original = profile ?: return
        // onDelete removes the profile by editGuid directly, and ServerEditScreen calls it only
        // from the dialog's confirm button.
        ServerEditScreen(
            profile = original,
            onBack = { finish() },
            onSave = { edited -> save(edited) },
            onDelete = {
                MmkvManager.removeServer(editGuid)
                setResult(RESULT_OK)
                finish()
            },
        )
    }

    /**
     * Validation picks one message, in order: a blank name wins over a bad address, so fixing both
     * may take two saves. Custom and proxy-chain profiles skip the address check because they have
     * no address field. Example: port 0 or 70000 fails, while 1 and 65535 pass.
     */
    private fun save(edited: ProfileItem) {
        val message = when {
            edited.remarks.isBlank() -> R.string.server_remarks_required
            edited.configType.let { it != EConfigType.CUSTOM && it != EConfigType.PROXY_CHAIN } &&
                (edited.address.isBlank() || edited.port !in 1..65535) -> R.string.server_address_invalid
            else -> null
        }
        if (message != null) {
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
            // The editor stays open with the typed text so the user can correct it.
            return
        }
        // Writes under the original guid, replacing the stored profile rather than adding one, and
        // RESULT_OK tells the caller that something changed.
        MmkvManager.encodeServerConfig(editGuid, edited)
        Toast.makeText(this, R.string.toast_success, Toast.LENGTH_SHORT).show()
        setResult(RESULT_OK)
        finish()
    }
}

@Composable
private fun ServerEditScreen(
    profile: ProfileItem,
    onBack: () -> Unit,
    onSave: (ProfileItem) -> Unit,
    onDelete: () -> Unit,
) {
    // Recomputed only if the config type changes, so the field list, and with it the keys of
    // values, stays stable across recompositions.
    val fields = remember(profile.configType) { fieldsFor(profile.configType) }
    // Keyed by label resource; each field's text as typed.
    val values = remember { mutableStateMapOf<Int, String>().apply { fields.forEach { put(it.labelRes, it.get(profile)) } } }
    // Saveable, so an open confirmation survives a configuration change.
    var confirmDelete by rememberSaveable { mutableStateOf(false) }

    Scaffold(
        topBar = {
            AppTopBar(
                title = stringResource(R.string.title_server_edit),
                onBackClick = onBack,
                actions = {
                    IconButton(onClick = { confirmDelete = true }, content = ServerEditorSlots.deleteIcon)
                    IconButton(
                        onClick = {
                            // The copy keeps what the editor does not show (group, country, ...).
                            val edited = profile.copy()
                            fields.forEach { field -> field.set(edited, values[field.labelRes].orEmpty()) }
                            onSave(edited)
                        },
                        content = ServerEditorSlots.saveIcon,
                    )
                },
            )
        },
    ) { padding ->
        EditorColumn(padding) {
            // Each keystroke replaces only that field's entry in values, and the profile itself is
            // untouched until save is tapped.
            fields.forEach { field ->
                EditorTextField(
                    InputField(
                        label = stringResource(field.labelRes),
                        value = values[field.labelRes].orEmpty(),
                        visualTransformation = if (field.secret) PasswordVisualTransformation() else VisualTransformation.None,
                    ),
                    { values[field.labelRes] = it },
                )
            }
            NavigationBarsSpacer()
        }
    }

    // The dismiss request and both buttons reset the flag, and only OK calls onDelete, which
    // finishes the activity.
    if (confirmDelete) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            text = { Text(stringResource(R.string.server_delete_confirm, profile.remarks)) },
            confirmButton = {
                TextButton(onClick = { confirmDelete = false; onDelete() }) { Text(stringResource(R.string.ok)) }
            },
            dismissButton = {
                TextButton(onClick = { confirmDelete = false }) { Text(stringResource(R.string.cancel)) }
            },
        )
    }
}
