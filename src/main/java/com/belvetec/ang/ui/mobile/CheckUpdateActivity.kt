/*
 * Shows the installed build next to the latest release known to ProxyMgOta, and lets the user
 * check for updates, download, install and change the automatic-check settings. The checking,
 * downloading and verifying flags are shared by all actions and disable each other's buttons so
 * their steps do not overlap. Download and install run in the screen's coroutine scope through
 * runDownload and prepareAndInstall, which write their results back into the state objects this
 * screen passes them. Each settings change is saved with MmkvManager and then followed by
 * ProxyMgOta.schedule(c, true), so the background schedule picks up the new value.
 */
package com.belvetec.ang.ui.mobile

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.ProxyMgOta
import com.belvetec.ang.ui.mobile.base.BaseComponentActivity
import com.belvetec.ang.ui.mobile.compose.AppTopBar
import com.belvetec.ang.ui.mobile.compose.NavigationBarsSpacer

import java.io.File
import java.text.DateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Host activity for the OTA screen.
 */
class CheckUpdateActivity : BaseComponentActivity() {

    @Composable
    override fun ScreenContent() {
        // Closing the screen from the top bar finishes the hosting activity.
        OtaScreen(back = { finish() })
    }
}

/**
 * Holds all screen state in remembered Compose state, so a recomposition keeps it but leaving the
 * screen drops it, including any verified APK reference.
 */
@Composable
fun OtaScreen(back: () -> Unit) {
    val c = LocalContext.current
    val scope = rememberCoroutineScope()
    // These initial values are read from ProxyMgOta once, on first composition; after that, only
    // this screen's own handlers change them.
    var auto by remember { mutableStateOf(ProxyMgOta.enabled()) }
    var wifi by remember { mutableStateOf(ProxyMgOta.wifiOnly()) }
    var notify by remember { mutableStateOf(ProxyMgOta.notifyEnabled()) }
    var interval by remember { mutableIntStateOf(ProxyMgOta.interval()) }
    var status by remember { mutableStateOf(ProxyMgOta.cached()) }
    var checking by remember { mutableStateOf(false) }
    // Held as state objects too: runDownload and prepareAndInstall write them from their coroutines.
    val downloadingState = remember { mutableStateOf(false) }
    var downloading by downloadingState
    val verifyingState = remember { mutableStateOf(false) }
    var verifying by verifyingState
    // Keeps the running download so the cancel button can stop it; cancelling ends runDownload
    // through its rethrown CancellationException, and its finally block clears downloading.
    var downloadJob by remember { mutableStateOf<Job?>(null) }
    val progressState = remember { mutableFloatStateOf(0f) }
    var progress by progressState
    val errorState = remember { mutableStateOf("") }
    var error by errorState
    val verifiedApkState = remember { mutableStateOf<File?>(null) }
    var verifiedApk by verifiedApkState
    // Computed once and compared against release.code to decide whether an update is offered.
    val installed = remember { ProxyMgOta.installedCode(c) }
    // Returns early while any action runs, so a second tap or the auto-check cannot start a
    // parallel check; the finally block resets checking even if check throws.
    fun checkNow() {
        if (checking || downloading || verifying) return
        scope.launch {
            checking = true
            error = ""
            try {
                val result = ProxyMgOta.check(c)
                // A different release invalidates the previously verified APK
                if (result.release != status.release) verifiedApk = null
                status = result
            } finally { checking = false }
        }
    }
    fun setting(key: String, value: Boolean) { MmkvManager.encodeSettings(key, value); ProxyMgOta.schedule(c, true) }
    // Any exception from startActivity is swallowed, such as when no app can handle the link, so a
    // tap simply does nothing.
    fun open(url: String) { runCatching { c.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) } }
    // Keyed on Unit, so this runs once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        if (auto) checkNow()
    }
    Scaffold(topBar = { AppTopBar("SAMPLEVPN · OTA", back, checking) }) { pad ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(pad)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                "UPDATE CENTER",
                style = MaterialTheme.typography.labelLarge,
                color = MaterialTheme.colorScheme.primary
            )
            OutlinedCard(Modifier.fillMaxWidth()) {
                Column(
                    Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    val release = status.release
                    // For example, with installed 270 and release.code 271 an update is available;
                    // with 270 the card reports the app as current.
                    val available = release != null && release.code > installed
                    Text("Installierte Version", style = MaterialTheme.typography.labelMedium)
                    Text("2.7.0", style = MaterialTheme.typography.headlineMedium)
                    Text(
                        "Android · ARM64 · Build $installed",
                        style = MaterialTheme.typography.bodySmall
                    )
                    // A check error takes precedence, then the release comparison; with neither an
                    // error nor a release, the card says no check has happened yet.
                    Text(
                        status.error?.let { "Prüfung fehlgeschlagen" } ?: release?.let { if (available) "Update verfügbar: ${it.name}" else "Auf dem aktuellen Stand" } ?: "Noch nicht geprüft",
                        color = if (status.error != null) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary
                    )
                    // A timestamp of 0 means no successful check is recorded, so the line is
                    // hidden; otherwise it is read as epoch milliseconds.
                    if (status.last > 0) {
                        Text(
                            "Letzte erfolgreiche Prüfung: ${DateFormat.getDateTimeInstance().format(Date(status.last))}",
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                    status.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                    Button(
                        onClick = { checkNow() },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !checking && !downloading && !verifying
                    ) { Text(if (checking) "Prüfe …" else "Jetzt nach Updates suchen") }
                    if (release != null) {
                        HorizontalDivider()
                        Text("Server-Version: ${release.name}")
                        // Size is divided by 1e6 for decimal megabytes, so 12,345,678 bytes shows
                        // as "12.3 MB"; Locale.US fixes the dot as the decimal separator.
                        Text("Veröffentlicht: ${release.date} · ${String.format(Locale.US, "%.1f MB", release.size / 1e6)}")
                        Text(release.notes, style = MaterialTheme.typography.bodyMedium)
                        Text(
                            "Manifest: RSA-SHA256 verifiziert",
                            color = MaterialTheme.colorScheme.primary,
                            style = MaterialTheme.typography.bodySmall
                        )
                        // Download is offered only for a newer release whose minSdk the device
                        // meets, so an update too new for the device is listed but not
                        // downloadable.
                        if (available && release.minSdk <= Build.VERSION.SDK_INT) {
                            // While a download runs the partial size is not queried and the resume
                            // line stays hidden; for example 4,000,000 of 12,000,000 bytes shows
                            // "4.0 / 12.0 MB".
                            val resumableBytes =
                                if (downloading) 0L else ProxyMgOta.partialBytes(c, release)
                            if (resumableBytes > 0) {
                                Text(
                                    "Teil-Download: ${String.format(Locale.US, "%.1f / %.1f MB", resumableBytes / 1e6, release.size / 1e6)}",
                                    style = MaterialTheme.typography.bodySmall
                                )
                            }
                            // The button is also disabled when the last check reported an error,
                            // even if an older release is still shown.
                            Button(
                                onClick = {
                                    downloadJob = scope.launch {
                                        runDownload(c, release, downloadingState, progressState, errorState, verifiedApkState)
                                    }
                                },
                                modifier = Modifier.fillMaxWidth(),
                                enabled = !downloading && !checking && !verifying && status.error == null
                            ) { Text("Download") }
                        }
                    }
                    if (downloading) {
                        LinearProgressIndicator(
                            progress = { progress },
                            modifier = Modifier.fillMaxWidth()
                        )
                        // Progress is truncated, not rounded: 0.537 shows as "53 %".
                        Text("${(progress * 100).toInt()} %")
                        TextButton(onClick = { downloadJob?.cancel() }) { Text("Abbrechen") }
                    } else {
                        Text(
                            "Unterbrochene Downloads können fortgesetzt werden.",
                            style = MaterialTheme.typography.bodySmall
                        )
                        // Besides deleting files through ProxyMgOta, this resets local state so
                        // the install button and stale progress or error text disappear too.
                        TextButton(
                            onClick = {
                                ProxyMgOta.clearDownloads(c)
                                verifiedApk = null
                                progress = 0f
                                error = ""
                            },
                            enabled = !verifying && !checking
                        ) { Text("Download und Verifikat löschen") }
                    }
                    if (error.isNotBlank()) {
                        Text(error, color = MaterialTheme.colorScheme.error)
                    }
                    // The install section exists only while a downloaded file is held; a new check
                    // finding a different release, a failed install or clearing downloads removes
                    // it.
                    verifiedApk?.let { apk ->
                        Text(
                            "SHA-256, Paket-ID, Version und Signatur geprüft.",
                            color = MaterialTheme.colorScheme.primary
                        )
                        Button(
                            onClick = {
                                if (Build.VERSION.SDK_INT >= 26 && !c.packageManager.canRequestPackageInstalls()) {
                                    runCatching {
                                        c.startActivity(
                                            Intent(
                                                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                                Uri.parse("package:${c.packageName}")
                                            )
                                        )
                                    }
                                } else {
                                    scope.launch { prepareAndInstall(c, apk, verifyingState, errorState, verifiedApkState) }
                                }
                            },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !verifying && !downloading && !checking
                        ) {
                            Text(if (verifying) "APK wird erneut geprüft …" else "Android-Installation öffnen")
                        }
                    }
                }
            }
            OutlinedCard(Modifier.fillMaxWidth()) {
                Column(
                    Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    Text("Automatische Updates", style = MaterialTheme.typography.titleMedium)
                    // Each toggle updates its local state first so the switch moves at once, then
                    // persists the value and reschedules.
                    OtaToggle("Automatisch nach Updates suchen", auto) { auto = it; setting(ProxyMgOta.KEY_AUTO, it) }
                    OtaToggle("Nur bei ungetaktetem Netzwerk (z. B. WLAN)", wifi) { wifi = it; setting(ProxyMgOta.KEY_WIFI, it) }
                    OtaToggle("Update-Benachrichtigungen", notify) { notify = it; setting(ProxyMgOta.KEY_NOTIFY, it) }
                    Text("Prüfintervall", style = MaterialTheme.typography.labelMedium)
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // The chip label shows hours below 24 and whole days otherwise: 6 gives
                        // "6h", 72 gives "3d", 168 gives "7d"; a stored interval not in this list
                        // leaves no chip selected.
                        listOf(6, 24, 72, 168).forEach { hours ->
                            FilterChip(
                                selected = interval == hours,
                                onClick = {
                                    interval = hours
                                    MmkvManager.encodeSettings(ProxyMgOta.KEY_INTERVAL, hours)
                                    ProxyMgOta.schedule(c, true)
                                },
                                label = {
                                    Text(if (hours < 24) "${hours}h" else "${hours / 24}d")
                                }
                            )
                        }
                    }
                    Text(
                        "Android kann Hintergrundprüfungen verzögern. Updates werden niemals ohne deine Bestätigung installiert.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
            TextButton(onClick = { open("https://samplevpn.example/ota/") }) { Text("Changelog öffnen") }
            TextButton(onClick = { open("https://samplevpn.example/") }) { Text("samplevpn.example öffnen") }
            Text("Powered by EXAMPLE LABS", style = MaterialTheme.typography.bodySmall)
            NavigationBarsSpacer()
        }
    }
}

/**
 * The label takes all remaining width through weight(1f), which keeps the switch aligned at the
 * row's end.
 */
@Composable
private fun OtaToggle(label: String, checked: Boolean, change: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), Arrangement.Start, Alignment.CenterVertically) {
        Text(
            label,
            Modifier.weight(1f),
            style = MaterialTheme.typography.bodyMedium
        )
        Switch(checked, change)
    }
}
