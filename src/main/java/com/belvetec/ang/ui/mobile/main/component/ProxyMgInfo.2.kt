package com.belvetec.ang.ui.mobile.main.component

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.belvetec.ang.R
import com.belvetec.ang.ui.mobile.main.MainAction
import java.util.Locale

// Formats a byte-per-second rate either as MB/s or as Mbit/s, depending on the display mode.
private fun formatRate(n: Long): String = if (ProxyMgDisplay.bytesMode) String.format(Locale.US, "%.2f MB/s", n / 1_000_000.0) else String.format(Locale.US, "%.2f Mbit/s", n * 8.0 / 1_000_000.0)

@Composable
internal fun ProxyMgTrafficImportContent(onAction: (MainAction) -> Unit, importText: MutableState<String>, showImport: MutableState<Boolean>) {
    // The local var shadows the parameter and writes through to the caller's state, which the
    // batch and cancel buttons share.
    var importText by importText
    var showImport by showImport
    Column {
        Text("VLESS, VMess, Trojan, Shadowsocks, SOCKS, HTTP, WireGuard oder unterst\u00fctzte Konfigurationen einf\u00fcgen.")
        OutlinedTextField(importText, { importText = it }, Modifier.fillMaxWidth(), label = { Text(stringResource(R.string.title_import_config_manually)) }, maxLines = 6, minLines = 3)
        // Clipboard and QR imports close the dialog and discard whatever was typed in the field.
        TextButton({ showImport = false; importText = ""; onAction(MainAction.ImportClipboard) }) { Text(stringResource(R.string.proxymg_import_clipboard)) }
        TextButton({ showImport = false; importText = ""; onAction(MainAction.ImportQRcode) }) { Text(stringResource(R.string.proxymg_import_qr)) }
    }
}

@Composable
internal fun ProxyMgTrafficImportBatchButton(onAction: (MainAction) -> Unit, importText: MutableState<String>, showImport: MutableState<Boolean>) {
    var importText by importText
    var showImport by showImport
    // The text is trimmed and captured before the field is cleared, so the import still gets it.
    // The button is enabled only for non-blank text, so a whitespace-only paste is never sent.
    TextButton({ val v = importText.trim(); importText = ""; showImport = false; onAction(MainAction.ImportBatchConfig(v)) }, enabled = importText.isNotBlank()) { Text(stringResource(R.string.proxymg_import_apply)) }
}

/**
 * Cancel also clears the text, so reopening the dialog starts empty.
 */
@Composable
internal fun ProxyMgTrafficCancelButton(showImport: MutableState<Boolean>, importText: MutableState<String>) { var showImport by showImport; var importText by importText; TextButton({ showImport = false; importText = "" }) { Text(stringResource(R.string.act_cancel)) } }
