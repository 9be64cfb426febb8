package com.belvetec.ang.ui.mobile.main.component

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.belvetec.ang.ui.mobile.main.MainAction

// Click handlers for the proxy options menu and the button that closes that menu.
internal fun testCurrentServerClick(
    onAction: (MainAction) -> Unit,
    showOptions: MutableState<Boolean>,
) {
    // The menu is hidden before the action is dispatched, so it closes even if the handler throws.
    showOptions.value = false
    onAction(MainAction.TestCurrentServer)
}

internal fun checkUpdateClick(
    onNavigate: (MainDestination) -> Unit,
    showOptions: MutableState<Boolean>,
) {
    showOptions.value = false
    onNavigate(MainDestination.CheckUpdate)
}

internal fun backupRestoreClick(
    onNavigate: (MainDestination) -> Unit,
    showOptions: MutableState<Boolean>,
) {
    showOptions.value = false
    onNavigate(MainDestination.BackupRestore)
}

internal fun logcatClick(
    onNavigate: (MainDestination) -> Unit,
    showOptions: MutableState<Boolean>,
) {
    showOptions.value = false
    onNavigate(MainDestination.Logcat)
}

internal fun ColumnScope.openVpnSettings(
    showOptions: MutableState<Boolean>,
    context: Context,
) {
    showOptions.value = false
    // runCatching swallows the failure to start the activity, such as when no activity handles the
    // VPN settings intent. The menu is already closed whatever the outcome.
    runCatching { context.startActivity(Intent(Settings.ACTION_VPN_SETTINGS)) }
}

internal fun settingsClick(
    onNavigate: (MainDestination) -> Unit,
    showOptions: MutableState<Boolean>,
) {
    showOptions.value = false
    onNavigate(MainDestination.Settings)
}

internal fun perAppProxyClick(
    onNavigate: (MainDestination) -> Unit,
    showOptions: MutableState<Boolean>,
) {
    showOptions.value = false
    onNavigate(MainDestination.PerAppProxy)
}

internal fun restartServiceClick(
    onAction: (MainAction) -> Unit,
    showOptions: MutableState<Boolean>,
) {
    showOptions.value = false
    onAction(MainAction.RestartService)
}

internal fun testRealAllServersClick(
    onAction: (MainAction) -> Unit,
    showOptions: MutableState<Boolean>,
) {
    showOptions.value = false
    onAction(MainAction.TestRealAllServers)
}

internal fun locateSelectedServerClick(
    onAction: (MainAction) -> Unit,
    showOptions: MutableState<Boolean>,
) {
    showOptions.value = false
    onAction(MainAction.LocateSelectedServer)
}

internal fun ColumnScope.openPanelSite(
    context: Context,
) {
    // A device with no app for this view intent would throw when starting the activity.
    // runCatching turns that into a silent no-op.
    runCatching {
        context.startActivity(
            Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://panel.example/"),
            ),
        )
    }
}

@Composable
private fun closeOptionsButton(
    showOptions: MutableState<Boolean>,
) {
    // remember keeps one click lambda across recompositions. It captures the showOptions passed on
    // first composition.
    TextButton(onClick = remember { { showOptions.value = false } }) { Text("بستن") }
}
