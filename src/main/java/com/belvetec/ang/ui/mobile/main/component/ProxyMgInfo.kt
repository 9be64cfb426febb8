/*
 * Builds the dashboard's proxy status widgets in Compose: a location line for the selected
 * endpoint, the device's own exit location while a tunnel is up, and a traffic panel with its
 * dialogs. ProxyMgTraffic reads a JSON traffic snapshot from MMKV once per second while running
 * and keeps up to 60 rate samples per session. From those it derives a freshness flag that gates
 * the live rates, the session total and the details chart. Its remembered MutableState holders are
 * passed to the dialog bodies and click helpers, which clear one flag before setting another or
 * sending a MainAction or navigation. The display switches read and write ProxyMgDisplay, whose
 * revision also restarts the endpoint geo lookup.
 */
package com.belvetec.ang.ui.mobile.main.component

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import android.provider.Settings
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.belvetec.ang.R
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.NotificationManager
import com.belvetec.ang.ui.mobile.main.MainAction
import java.util.Locale
import kotlinx.coroutines.delay
import net.active.hasActive
import org.json.JSONObject

/**
 * Endpunkt-Ort (nur aktiv, wenn die Geo-Anzeige erlaubt ist). Flagge + Land
 * nach außen - zusätzliche Details nur, wenn die Detail-Anzeige eingeschaltet ist.
 * LAN/Inselnetze werden vom Geo-Check nie abgefragt.
 */
@Composable
fun ProxyMgEndpoint(host: String?) {
    // Returning here skips the remember and LaunchedEffect calls below, so no lookup runs while
    // geo display is off; their state is dropped and starts again from null when the switch is
    // turned back on.
    if (!ProxyMgDisplay.geoEnabled) return

    // Lokale/Inselnetz-Adressen (LAN) sind nicht geolokalisierbar.
    // Statt Flagge+ISP wird dort ein schlichtes Label gezeigt.
    val local = remember(host) { host.isPrivateOrLocal() }
    if (local) {
        Text(
            text = stringResource(R.string.pm_lan),
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.bodySmall
        )
        // LAN hosts never reach the lookup below, so no request is made for them.
        return
    }

    // Neu holen, wenn der Server oder die Anzeige-Revision wechselt.
    val revision = ProxyMgDisplay.revision
    // Keyed on host and revision, so a different server or a new display revision resets the
    // result to null before the effect fills it again.
    var info by remember(host, revision) { mutableStateOf<ProxyMgGeo.Info?>(null) }
    // Separates "lookup still running" from "lookup ended without a result", which pick different
    // placeholder texts below.
    var finished by remember(host, revision) { mutableStateOf(false) }
    LaunchedEffect(host, revision) {
        // A null or blank host skips the lookup but still sets finished, so the line shows the
        // "not determined" text instead of staying on the loading text.
        if (!host.isNullOrBlank()) info = ProxyMgGeo.get(host)
        finished = true
    }
    // Copied into a local val so the null check below smart-casts; a delegated var cannot be
    // smart-cast.
    val g = info
    // Branch order decides the text. With a result and details on, it shows flag, code, IP, ASN
    // and ISP. With a result only, flag and code. With no result and finished true, the "not
    // determined" dash. Otherwise the loading text.
    val text = when {
        g != null && ProxyMgDisplay.showEndpointDetails ->
            "${ProxyMgGeo.flag(g.code)}  ${g.code} · Server-IP ${g.ip} · ${g.asn} · ${g.isp}"
        g != null -> "${ProxyMgGeo.flag(g.code)}  ${g.code}"
        finished -> "—  Standort nicht ermittelt"
        else -> "Standort wird ermittelt …"
    }
    Text(
        text,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall
    )
}

/**
 * Eigener externer IP-Standort. Wird neu abgefragt, wenn ein Tunnel auf- oder abgebaut wird;
 * ohne aktiven Tunnel wird nichts angezeigt.
 */
@Composable
fun ProxyMgVpnLocation() {
    // An den Tunnelzustand gebunden statt an jeden Netzwechsel.
    val vpnUp by hasActive.collectAsState()
    // produceState restarts its producer on each tunnel change. Setting value to null first hides
    // the previous exit location while the new one is fetched, and keeps it hidden after the
    // tunnel goes down.
    val info by produceState<ProxyMgGeo.Info?>(null, vpnUp) {
        value = null
        if (vpnUp) value = ProxyMgGeo.fetchOwn()
    }
    // A null info (tunnel down, fetch pending or fetch returned null) renders nothing at all.
    val i = info ?: return
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(
            // The exit IP is left out when the options sheet hides it.
            if (ProxyMgDisplay.hideExitIp) "Außenstandort" else "Außenstandort · ${i.ip}",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelMedium
        )
        // Flag, country code and ISP are shown whatever hideExitIp says; only the IP in the label
        // above is hidden.
        Text(
            "${ProxyMgGeo.flag(i.code)}  ${i.code} · ${i.isp}",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
    }
}

// LAN/Inselnetze: localhost, IPv4 10/8, 172.16/12, 192.168/16, Loopback, Link-Local, CGNAT,
// IPv6-ULA (fc/fd), Link-Local (fe80), Loopback ::1.
private fun String?.isPrivateOrLocal(): Boolean {
    // Normalises the host: trims it, strips IPv6 brackets and lowercases it, so "[FD00::1]"
    // becomes "fd00::1". A null host gives false; the caller then skips the lookup because the
    // host is null.
    val h = this?.trim()?.removePrefix("[")?.removeSuffix("]")?.lowercase() ?: return false
    return h == "localhost" || h.startsWith("127.") || h.startsWith("192.168.") ||
        h.startsWith("10.") ||
        Regex("""^172\.(1[6-9]|2\d|3[01])\..*""").matches(h) ||
        h == "::1" ||
        (h.contains(":") &&                                  // plausibles IPv6-Literal
            (h.startsWith("fc") || h.startsWith("fd") ||     // ULA
                h.startsWith("fe80:"))) ||                   // link-local
        h.startsWith("169.254.") ||
        Regex("""^100\.(6[4-9]|[7-9]\d|1[01]\d|12[0-7])\..*""").matches(h) // CGNAT 100.64/10
}

// Formats a byte-per-second rate either as MB/s or as Mbit/s, depending on the display mode.
private fun formatRate(n: Long): String = if (ProxyMgDisplay.bytesMode) String.format(Locale.US, "%.2f MB/s", n / 1_000_000.0) else String.format(Locale.US, "%.2f Mbit/s", n * 8.0 / 1_000_000.0)

/**
 * Body of the import dialog. Each of the three buttons closes the dialog and empties the text
 * before sending its action, so the dialog opens empty the next time. Both holders belong to
 * ProxyMgTraffic.
 */
@Composable
internal fun ProxyMgTrafficImportContent(onAction: (MainAction) -> Unit, importText: MutableState<String>, showImport: MutableState<Boolean>) {
    // These delegated locals write through to the caller's MutableState objects, so the caller's
    // dialog flag and text change with them.
    var importText by importText
    var showImport by showImport
    Column {
        Text("VLESS, VMess, Trojan, Shadowsocks, SOCKS, HTTP, WireGuard oder unterst\u00fctzte Konfigurationen einf\u00fcgen.")
        // The field only edits the shared text; applying it is done by
        // ProxyMgTrafficImportBatchButton, which is the dialog's confirm button.
        OutlinedTextField(importText, { importText = it }, Modifier.fillMaxWidth(), label = { Text(stringResource(R.string.title_import_config_manually)) }, maxLines = 6, minLines = 3)
        TextButton({ showImport = false; importText = ""; onAction(MainAction.ImportClipboard) }) { Text(stringResource(R.string.proxymg_import_clipboard)) }
        TextButton({ showImport = false; importText = ""; onAction(MainAction.ImportQRcode) }) { Text(stringResource(R.string.proxymg_import_qr)) }
        TextButton({ showImport = false; importText = ""; onAction(MainAction.NewProxyChain) }) { Text(stringResource(R.string.proxymg_new_proxy_chain)) }
    }
}

/**
 * Confirm button of the import dialog. It is enabled only for non-blank text.
 */
@Composable
internal fun ProxyMgTrafficImportBatchButton(onAction: (MainAction) -> Unit, importText: MutableState<String>, showImport: MutableState<Boolean>) {
    var importText by importText
    var showImport by showImport
    // The trimmed text is captured into v before the state is cleared; clearing first would send
    // an empty string to ImportBatchConfig.
    TextButton({ val v = importText.trim(); importText = ""; showImport = false; onAction(MainAction.ImportBatchConfig(v)) }, enabled = importText.isNotBlank()) { Text(stringResource(R.string.proxymg_import_apply)) }
}

/**
 * Clears both the dialog flag and the text, the same as the dialog's onDismissRequest in
 * ProxyMgTraffic.
 */
@Composable
internal fun ProxyMgTrafficCancelButton(showImport: MutableState<Boolean>, importText: MutableState<String>) { var showImport by showImport; var importText by importText; TextButton({ showImport = false; importText = "" }) { Text(stringResource(R.string.act_cancel)) } }

/**
 * Body of the details dialog. The fresh flag comes from ProxyMgTraffic and gates both the chart
 * and the session figures. Samples are (up, down) pairs in bytes per second, and stat is the
 * caller's snapshot holder, read only here.
 */
@Composable
private fun trafficDetailsContent(
    fresh: Boolean,
    samples: SnapshotStateList<Pair<Long, Long>>,
    onAction: (MainAction) -> Unit,
    running: Boolean,
    stat: MutableState<JSONObject>,
    showDetails: MutableState<Boolean>,
    showUsage: MutableState<Boolean>,
) {
        Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
        ) {
                if (fresh && samples.isNotEmpty()) {
                        // One scale for both lines: the largest value of either direction across
                        // all samples, raised to at least 1 so the divisions below never divide by
                        // zero when every sample is 0. For example, with samples (200, 800) and
                        // (400, 600), maxRate is 800, and a download of 600 is drawn a quarter of
                        // the height below the top.
                        val maxRate = samples.maxOf { maxOf(it.first, it.second) }.coerceAtLeast(1L)
                        // Grid lines, then download (second) and upload (first) rates scaled to the peak value
                        Canvas(modifier = Modifier
                                .fillMaxWidth()
                                .height(100.dp)
                        ) {
                                val stroke = 2.dp.toPx()
                                val down = Color(0xFF39E6CD)
                                val up = Color(0xFF688AA0)
                                val grid = Color(0xFF26343C)
                                // Five horizontal lines at 0, 1/4, 1/2, 3/4 and the full height.
                                repeat(5) { i ->
                                        val y = size.height * i / 4f
                                        drawLine(grid, Offset(0f, y), Offset(size.width, y))
                                }
                                // A single sample draws only the grid; with one point, the x
                                // spacing below would divide by zero.
                                if (samples.size > 1) {
                                        for (idx in 1 until samples.size) {
                                                // Points are spread evenly across the width. With 60
                                                // samples, each segment is width/59 wide.
                                                val x1 = size.width * (idx - 1) / (samples.size - 1)
                                                val x2 = size.width * idx / (samples.size - 1)
                                                val y1d = size.height * (1 - samples[idx - 1].second.toFloat() / maxRate.toFloat())
                                                val y2d = size.height * (1 - samples[idx].second.toFloat() / maxRate.toFloat())
                                                val y1u = size.height * (1 - samples[idx - 1].first.toFloat() / maxRate.toFloat())
                                                val y2u = size.height * (1 - samples[idx].first.toFloat() / maxRate.toFloat())
                                                drawLine(down, Offset(x1, y1d), Offset(x2, y2d), strokeWidth = stroke)
                                                drawLine(up, Offset(x1, y1u), Offset(x2, y2u), strokeWidth = stroke)
                                        }
                                }
                        }
                        // The caption count follows the sample list, which ProxyMgTraffic caps at
                        // 60.
                        Text(
                                text = "Download / Upload · letzte ${samples.size} Messpunkte",
                                style = MaterialTheme.typography.bodySmall
                        )
                }

                // time and start are in milliseconds, so this gives whole seconds. Missing keys
                // read as 0 through optLong, and the lower bound keeps a time before start from
                // giving a negative duration.
                val duration = ((stat.value.optLong("time") - stat.value.optLong("start")) / 1000).coerceAtLeast(0)
                if (fresh) {
                        // For example, 3725 s shows as "1 h 2 min"; leftover seconds are dropped.
                        Text("Sitzungsdauer: ${duration / 3600} h ${(duration / 60) % 60} min")
                        Text("Upload gesamt: ${stat.value.optLong("upTotal").toMb()}")
                        Text("Download gesamt: ${stat.value.optLong("downTotal").toMb()}")
                        Text("Direktverkehr gesamt: ${stat.value.optLong("directTotal").toMb()}")
                        Text("Spitze ↑ ${formatRate(stat.value.optLong("upPeak"))} / ↓ ${formatRate(stat.value.optLong("downPeak"))}")
                        Text("Direkt ↑ ${formatRate(stat.value.optLong("directUp"))} / ↓ ${formatRate(stat.value.optLong("directDown"))}")
                        // The guard avoids dividing by zero in the first second of a session. The
                        // averages are bytes per second, the same unit formatRate expects.
                        if (duration > 0) {
                                val avgUp = stat.value.optLong("upTotal") / duration
                                val avgDown = stat.value.optLong("downTotal") / duration
                                Text("Durchschnitt ↑ ${formatRate(avgUp)} / ↓ ${formatRate(avgDown)}")
                        }
                } else {
                        Text("Keine aktuellen Messwerte.")
                }

                // Closes this dialog before opening the usage dialog, so only one dialog is shown
                // at a time.
                TextButton(
                        onClick = {
                                showDetails.value = false
                                showUsage.value = true
                        },
                        content = {
                                Text("Details anzeigen")
                        }
                )
                // A real-traffic test of the current server is only offered while the service is
                // running.
                TextButton(
                        onClick = { onAction(MainAction.TestCurrentServer) },
                        enabled = running,
                        content = {
                                Text("Echt-Verkehr")
                        }
                )
        }
}

/**
 * Decimal megabytes: 1_500_000 becomes "1.50 MB". Locale.US keeps the dot as the decimal
 * separator.
 */
private fun Long.toMb(): String = String.format(Locale.US, "%.2f MB", this / 1_000_000.0)

/**
 * Confirm button of the details dialog; it only clears the flag that ProxyMgTraffic watches.
 */
@Composable
private fun closeDetailsButton(showDetails: MutableState<Boolean>) {
        TextButton(
                onClick = { showDetails.value = false },
                content = {
                        Text("Schließen")
                }
        )
}

// Body of the traffic options sheet: the privacy and display switches, the connection
// diagnostics chips and the management buttons. The button actions close the sheet
// through the click helpers below (testCurrentServerClick to openPanelSite).
@Composable
private fun trafficOptionsContent(
    onAction: (MainAction) -> Unit,
    running: Boolean,
    onNavigate: (MainDestination) -> Unit,
    context: Context,
    showOptions: MutableState<Boolean>,
    showUsage: MutableState<Boolean>,
    showDiagnostics: MutableState<Boolean>
) {
    // Scrollable, because the sheet is taller than a dialog body on small screens.
    Column(Modifier.verticalScroll(rememberScrollState())) {
        Text("PRIVACY & DISPLAY", color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.labelLarge)
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // The switches read ProxyMgDisplay directly and recompose when it changes. Their
            // lambdas are remembered without keys because they capture nothing that changes.
            Text("Server-GeoIP und Flaggen", Modifier.weight(1f)); Switch(checked = ProxyMgDisplay.geoEnabled, onCheckedChange = remember { { value: Boolean -> ProxyMgDisplay.setGeo(value) } })
        }
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("Live-Datendurchsatz", Modifier.weight(1f)); Switch(checked = ProxyMgDisplay.trafficEnabled, onCheckedChange = remember { { value: Boolean -> ProxyMgDisplay.setTraffic(value) } })
        }
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("MB/s statt Mbit/s", Modifier.weight(1f))
            Switch(checked = ProxyMgDisplay.bytesMode, onCheckedChange = remember { { value: Boolean -> ProxyMgDisplay.setBytes(value) } })
        }
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("Status pulse / Statusanimation", Modifier.weight(1f))
            Switch(checked = ProxyMgDisplay.pulseEnabled, onCheckedChange = remember { { value: Boolean -> ProxyMgDisplay.setPulse(value) } })
        }
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("Compact dashboard / Kompaktansicht", Modifier.weight(1f))
            Switch(checked = ProxyMgDisplay.compactDashboard, onCheckedChange = remember { { value: Boolean -> ProxyMgDisplay.setCompact(value) } })
        }
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("Android-Statusleiste: Logo auch getrennt anzeigen", Modifier.weight(1f))
            // Keyed on context and running because the lambda passes running to updateIdleStatus;
            // without the keys, a lambda remembered while stopped would keep sending the old value
            // after the service starts.
            Switch(checked = ProxyMgDisplay.idleStatus, onCheckedChange = remember(context, running) {
                { value: Boolean ->
                    ProxyMgDisplay.saveIdleStatus(value)
                    NotificationManager.updateIdleStatus(context, running)
                } })
        }
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("Server-IP / ASN / Provider anzeigen", Modifier.weight(1f))
            Switch(checked = ProxyMgDisplay.showEndpointDetails, onCheckedChange = remember { { value: Boolean -> ProxyMgDisplay.setEndpointDetails(value) } })
        }
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("Letzte Sitzung anzeigen", Modifier.weight(1f))
            Switch(checked = ProxyMgDisplay.keepLastStats, onCheckedChange = remember { { value: Boolean -> ProxyMgDisplay.setKeepLast(value) } })
        }
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("VPN-Ausgangs-IP ausblenden", Modifier.weight(1f))
            Switch(checked = ProxyMgDisplay.hideExitIp, onCheckedChange = remember { { value: Boolean -> ProxyMgDisplay.saveHideExitIp(value) } })
        }
        HorizontalDivider(Modifier.padding(vertical = 8.dp))
        Text("CONNECTION & DIAGNOSTICS", color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.labelLarge)
        Text("Automatischer Verbindungstest (nur bei geöffnetem Dashboard)", style = MaterialTheme.typography.labelMedium)
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                // The values are seconds, with 0 meaning off, and are read by the health loop in
                // ProxyMgTraffic. The labels divide by 60, so 60 shows "1 min" and 300 shows "5
                // min". A chip is selected only on an exact match with the stored interval.
                listOf(0, 60, 120, 300).forEach { intValue ->
                    FilterChip(selected = ProxyMgDisplay.healthInterval == intValue, onClick = remember(intValue) { { ProxyMgDisplay.saveHealthInterval(intValue) } },
                        label = { Text(if (intValue == 0) "Aus" else "${intValue / 60} min") })
                }
            }
        Text("Android bestimmt Farbe und Animation des Statusleistensymbols.", style = MaterialTheme.typography.bodySmall)
        // These two buttons swap the options dialog for the usage or diagnostics dialog by
        // clearing one flag and setting the other.
        TextButton(onClick = remember { { showOptions.value = false; showUsage.value = true } }) { Text("Verbindung planen") }
        TextButton(onClick = remember { { showOptions.value = false; showDiagnostics.value = true } }) { Text("Verbindung diagnostizieren") }
        // Keyed on onAction so the remembered lambda always calls the latest callback; the same
        // applies to the onNavigate keys below.
        TextButton(onClick = remember(onAction) { { testCurrentServerClick(onAction, showOptions) } }, enabled = running) { Text("Jetzt prüfen") }
        HorizontalDivider(Modifier.padding(vertical = 8.dp))
        Text("MANAGEMENT", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelLarge)
        TextButton(onClick = remember(onNavigate) { { checkUpdateClick(onNavigate, showOptions) } }) { Text("Einstellungen") }
        TextButton(onClick = remember(onNavigate) { { backupRestoreClick(onNavigate, showOptions) } }) { Text("Server bearbeiten") }
        TextButton(onClick = remember(onNavigate) { { logcatClick(onNavigate, showOptions) } }) { Text("Notepad & Pins") }
        // openVpnSettings is a ColumnScope extension, so the Column receiver is captured and used
        // as a remember key along with context.
        TextButton(onClick = remember(this, context) { { openVpnSettings(showOptions, context) } }) { Text("Standorttabellen-Datei importieren") }
        TextButton(onClick = remember(onNavigate) { { settingsClick(onNavigate, showOptions) } }) { Text("Backup und QR") }
        TextButton(onClick = remember(onNavigate) { { perAppProxyClick(onNavigate, showOptions) } }) { Text("Routingregeln") }
        TextButton(onClick = remember(onAction) { { restartServiceClick(onAction, showOptions) } }, enabled = running) { Text("Core-Verhalten umschalten") }
        TextButton(onClick = remember(onAction) { { testRealAllServersClick(onAction, showOptions) } }) { Text("Ziel- und Bypass-Tab wiederherstellen") }
        TextButton(onClick = remember(onAction) { { locateSelectedServerClick(onAction, showOptions) } }) { Text("Tab für lokalen Proxy") }
        // Unlike the other management actions, the helper here gets no showOptions.
        TextButton(onClick = remember(this, context) { { openPanelSite(context) } }) { Text("Laufzeitprotokoll löschen") }
        // Only calls refresh; the sheet stays open.
        TextButton(onClick = remember { { ProxyMgDisplay.refresh() } }) { Text("Standortdaten aktualisieren") }
        Text("Standortdaten: geoip.example · Die öffentlichen Server-IP-Adressen werden zur Standortbestimmung an diese API gesendet. Serverstandort kann vom VPN-Ausgang abweichen.",
            style = MaterialTheme.typography.bodySmall)
    }
}

// Click handlers for the proxy options menu and the button that closes that menu.
internal fun testCurrentServerClick(
    onAction: (MainAction) -> Unit,
    showOptions: MutableState<Boolean>,
) {
    // The options dialog is closed before the action is sent. Each helper down to
    // locateSelectedServerClick follows the same two steps, with a different MainAction or
    // MainDestination.
    showOptions.value = false
    onAction(MainAction.TestCurrentServer)
}

/**
 * Closes the options dialog, then navigates to CheckUpdate.
 */
internal fun checkUpdateClick(
    onNavigate: (MainDestination) -> Unit,
    showOptions: MutableState<Boolean>,
) {
    showOptions.value = false
    onNavigate(MainDestination.CheckUpdate)
}

/**
 * Closes the options dialog, then navigates to BackupRestore.
 */
internal fun backupRestoreClick(
    onNavigate: (MainDestination) -> Unit,
    showOptions: MutableState<Boolean>,
) {
    showOptions.value = false
    onNavigate(MainDestination.BackupRestore)
}

/**
 * Closes the options dialog, then navigates to Logcat.
 */
internal fun logcatClick(
    onNavigate: (MainDestination) -> Unit,
    showOptions: MutableState<Boolean>,
) {
    showOptions.value = false
    onNavigate(MainDestination.Logcat)
}

/**
 * Closes the options dialog, then opens the system VPN settings. runCatching swallows a failed
 * startActivity, for example when no activity handles the intent, so a failure leaves the dialog
 * closed and the app running.
 */
internal fun ColumnScope.openVpnSettings(
    showOptions: MutableState<Boolean>,
    context: Context,
) {
    showOptions.value = false
    runCatching { context.startActivity(Intent(Settings.ACTION_VPN_SETTINGS)) }
}

/**
 * Closes the options dialog, then navigates to Settings.
 */
internal fun settingsClick(
    onNavigate: (MainDestination) -> Unit,
    showOptions: MutableState<Boolean>,
) {
    showOptions.value = false
    onNavigate(MainDestination.Settings)
}

/**
 * Closes the options dialog, then navigates to PerAppProxy.
 */
internal fun perAppProxyClick(
    onNavigate: (MainDestination) -> Unit,
    showOptions: MutableState<Boolean>,
) {
    showOptions.value = false
    onNavigate(MainDestination.PerAppProxy)
}

/**
 * Closes the options dialog, then sends RestartService; its button is enabled only while running.
 */
internal fun restartServiceClick(
    onAction: (MainAction) -> Unit,
    showOptions: MutableState<Boolean>,
) {
    showOptions.value = false
    onAction(MainAction.RestartService)
}

/**
 * Closes the options dialog, then sends TestRealAllServers.
 */
internal fun testRealAllServersClick(
    onAction: (MainAction) -> Unit,
    showOptions: MutableState<Boolean>,
) {
    showOptions.value = false
    onAction(MainAction.TestRealAllServers)
}

/**
 * Closes the options dialog, then sends LocateSelectedServer.
 */
internal fun locateSelectedServerClick(
    onAction: (MainAction) -> Unit,
    showOptions: MutableState<Boolean>,
) {
    showOptions.value = false
    onAction(MainAction.LocateSelectedServer)
}

/**
 * Opens a fixed web page in a viewer activity and leaves the options dialog open. runCatching
 * swallows the error when no app can handle the intent.
 */
internal fun ColumnScope.openPanelSite(
    context: Context,
) {
    runCatching {
        context.startActivity(
            Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://panel.example/"),
            ),
        )
    }
}

/**
 * Confirm button of the options dialog. The unkeyed remember is enough because the holder passed
 * in is remembered by ProxyMgTraffic and stays the same object.
 */
@Composable
private fun closeOptionsButton(
    showOptions: MutableState<Boolean>,
) {
    TextButton(onClick = remember { { showOptions.value = false } }) { Text("بستن") }
}

/**
 * Traffic panel. It shows the live rates and session total, runs the periodic health test and the
 * stats polling loop, and hosts the import, details, usage, diagnostics and options dialogs.
 */
@Composable
fun ProxyMgTraffic(running: Boolean, onAction: (MainAction) -> Unit, onNavigate: (MainDestination) -> Unit) {
    val context = LocalContext.current
    // Each dialog flag is kept both as a holder, passed to child composables and helpers, and as a
    // delegated var, used in this function.
    val showOptionsState = remember { mutableStateOf(false) }
    var showOptions by showOptionsState
    val showDiagnosticsState = remember { mutableStateOf(false) }
    var showDiagnostics by showDiagnosticsState
    val showUsageState = remember { mutableStateOf(false) }
    var showUsage by showUsageState
    val showDetailsState = remember { mutableStateOf(false) }
    var showDetails by showDetailsState
    val showImportState = remember { mutableStateOf(false) }
    var showImport by showImportState
    val importTextState = remember { mutableStateOf("") }
    var importText by importTextState
    // Pairs of (up, down) rates in bytes per second, one per new snapshot, capped at 60 and
    // cleared on each new session.
    val samples = remember { mutableStateListOf<Pair<Long, Long>>() }
    // The "time" of the last appended sample. It stops an unchanged snapshot, read again on the
    // next poll, from being added twice.
    var lastSample by remember { mutableLongStateOf(0L) }
    val statState = remember { mutableStateOf(JSONObject()) }
    var stat by statState
    // The session start last seen. A different start value means a new session and clears the
    // chart.
    var lastSessionStart by remember { mutableLongStateOf(0L) }
    // elapsedRealtime at the last poll; it is the reference the freshness check measures snapshot
    // age against.
    var lastUpdateTick by remember { mutableLongStateOf(0L) }
    // The last snapshot that had a time. It is not cleared when polling stops, so the "Last
    // session" line can still show it after the service stops.
    var lastSession by remember { mutableStateOf(JSONObject()) }
    val owner = LocalLifecycleOwner.current.lifecycle
    // Restarts whenever running, the interval or the lifecycle changes. The delay comes first, so
    // no test fires right away. The test is sent only while the screen is at least RESUMED. For
    // example, an interval of 120 sends TestCurrentServer about every 120 s while the dashboard is
    // visible.
    LaunchedEffect(running, ProxyMgDisplay.healthInterval, owner) {
        while (running && ProxyMgDisplay.healthInterval > 0) {
            delay(ProxyMgDisplay.healthInterval * 1000L)
            if (owner.currentState.isAtLeast(Lifecycle.State.RESUMED)) onAction(MainAction.TestCurrentServer)
        }
    }
    // Poll the stored traffic stats once per second while running
    LaunchedEffect(running) {
        // running is the value captured when the effect started. A change restarts the effect: the
        // old coroutine is cancelled inside delay and never reaches the reset below, while a new
        // one that starts with running false goes straight to the reset.
        while (running) {
            // A missing key reads as "{}", and a parse failure becomes an empty object, so every
            // optLong below reads 0 instead of throwing.
            stat = try {
                JSONObject(MmkvManager.decodeSettingsString("proxy_mg_traffic") ?: "{}")
            } catch (_: Throwable) {
                JSONObject()
            }
            lastUpdateTick = SystemClock.elapsedRealtime()
            val sessionStart = stat.optLong("start")
            // A positive start that differs from the last one begins a new session, so old samples
            // and the duplicate marker are dropped.
            if (sessionStart > 0L && sessionStart != lastSessionStart) {
                samples.clear()
                lastSample = 0L
                lastSessionStart = sessionStart
            }
            if (stat.optLong("time") > 0L) lastSession = stat
            val tick = stat.optLong("time")
            // Appends only when the snapshot time has moved on. At 60 samples, the oldest is
            // removed first, so the list keeps the newest 60.
            if (tick > 0L && tick != lastSample) {
                if (samples.size >= 60) samples.removeAt(0)
                samples.add(stat.optLong("up") to stat.optLong("down"))
                lastSample = tick
            }
            delay(1000)
        }
        // Runs only when the effect starts with running false: it clears the live snapshot and
        // chart, so stale rates disappear after a stop.
        stat = JSONObject()
        samples.clear()
        lastSample = 0L
        lastSessionStart = 0L
    }
    // Stats count as fresh while the last stored sample is at most 10 s old
    val fresh = running && stat.optLong("time") > 0L &&
        run {
            // Age is the poll clock minus the snapshot time, so the stored time is taken to be on
            // the elapsedRealtime clock. For example, time 50_000 and tick 57_000 give age 7000,
            // which counts as fresh; tick 61_000 gives 11_000, which is stale, and a negative age
            // is stale too.
            val age = lastUpdateTick - stat.optLong("time")
            age >= 0L && age <= 10_000L
        }
    // Stale or stopped stats show dashes instead of the last known rates.
    val up = if (fresh) formatRate(stat.optLong("up")) else "—"
    val down = if (fresh) formatRate(stat.optLong("down")) else "—"
    val total = if (fresh) stat.optLong("total").toMb() else "—"
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 24.dp, vertical = 4.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        if (ProxyMgDisplay.trafficEnabled) {
            Text(
                text = "↑ $up    ↓ $down",
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.titleSmall
            )
            Text(
                text = "Proxy-Daten · Sitzung: $total",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
            // Shown only when stopped, the keep-last option is on, and a snapshot with a time was
            // recorded in this composition.
            if (!running && ProxyMgDisplay.keepLastStats && lastSession.optLong("time") > 0L) {
                Text(
                    text = "Last session: ${lastSession.optLong("total").toMb()}",
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            // Each button only sets its flag; the dialogs below are composed while the flag is
            // true.
            TextButton(onClick = { showOptions = true }) { optionsButtonLabel() }
            TextButton(onClick = { showDetails = true }) { detailsButtonLabel() }
            TextButton(onClick = { showImport = true }) { importButtonLabel() }
        }
    }
    // Dismissing the dialog clears the text as well, the same as the cancel button.
    if (showImport) {
        AlertDialog(
            onDismissRequest = { showImport = false; importText = "" },
            confirmButton = { ProxyMgTrafficImportBatchButton(onAction, importTextState, showImportState) },
            dismissButton = { ProxyMgTrafficCancelButton(showImportState, importTextState) },
            title = { importDialogTitle() },
            text = { ProxyMgTrafficImportContent(onAction, importTextState, showImportState) }
        )
    }
    // The details dialog gets the fresh value computed in this composition, so its chart and
    // figures follow the same 10 s rule as the panel.
    if (showDetails) {
        AlertDialog(
            onDismissRequest = { showDetails = false },
            confirmButton = { closeDetailsButton(showDetailsState) },
            title = { detailsDialogTitle() },
            text = {
                trafficDetailsContent(
                    fresh,
                    samples,
                    onAction,
                    running,
                    statState,
                    showDetailsState,
                    showUsageState
                )
            }
        )
    }
    // The usage and diagnostics dialogs get only a close callback that clears their flag.
    if (showUsage) ProxyMgUsageDialog { showUsage = false }
    if (showDiagnostics) ProxyMgNetworkDiagnostics(running) { showDiagnostics = false }
    // The options sheet receives the usage and diagnostics holders so its buttons can swap to
    // those dialogs.
    if (showOptions) {
        AlertDialog(
            onDismissRequest = { showOptions = false },
            confirmButton = { closeOptionsButton(showOptionsState) },
            title = { optionsDialogTitle() },
            text = {
                trafficOptionsContent(
                    onAction,
                    running,
                    onNavigate,
                    context,
                    showOptionsState,
                    showUsageState,
                    showDiagnosticsState
                )
            }
        )
    }
}

/**
 * These one-line helpers only load titles and labels from string resources.
 */
@Composable
private fun importDialogTitle() = Text(stringResource(R.string.pm_import_title))

@Composable
private fun detailsDialogTitle() = Text(stringResource(R.string.pm_details_title))

@Composable
private fun optionsDialogTitle() = Text(stringResource(R.string.pm_options_title))

@Composable
private fun optionsButtonLabel() = Text(stringResource(R.string.pm_options))

@Composable
private fun detailsButtonLabel() = Text(stringResource(R.string.pm_details))

@Composable
private fun importButtonLabel() = Text(stringResource(R.string.pm_import))
