/*
 * Shows a dialog with a snapshot of the active network, refreshed about every two seconds, next to
 * app settings read from MmkvManager and SettingsManager, and lets the user run an HTTPS check
 * through the proxy. A ticker and the DNS switch are the keys that rebuild the label/value list,
 * which drives both the on-screen rows and the copied report. The check runs in a coroutine from
 * the composition scope, and its Job is kept so that both the Cancel button and the reset effect
 * can stop it. Results, error text and timestamp are cleared whenever the running flag or the
 * selected server changes.
 */
package com.belvetec.ang.ui.mobile.main.component

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.provider.Settings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.ProxyMgProbe
import com.belvetec.ang.handler.SettingsManager
import java.net.Inet4Address
import java.net.Inet6Address
import java.text.DateFormat
import java.util.concurrent.CancellationException
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * running gates the probe button and the result block, and it restarts the reset effect whenever
 * it flips; close is called both on dismiss and by the OK button.
 */
@Composable
fun ProxyMgNetworkDiagnostics(
    running: Boolean,
    close: () -> Unit,
) {
    // The context also serves the clipboard, the settings intent and the connectivity service
    // below.
    val context = LocalContext.current
    // Fetched once per composition, so every tick reuses the same ConnectivityManager.
    val cm = remember {
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    }
    // Also a key of the info list, so flipping it rebuilds the rows at once instead of waiting for
    // the next tick.
    val reveal = remember { mutableStateOf(false) }
    // Never set back to false while the dialog stays open, so the button keeps reading "Copied"
    // after the first copy.
    val copied = remember { mutableStateOf(false) }
    val probing = remember { mutableStateOf(false) }
    // Held so the Cancel button and the reset effect can cancel the running probe; it is null
    // until the first click.
    val probeJob = remember { mutableStateOf<Job?>(null) }
    // Both service switches are persisted under these keys and default to on when no value is
    // stored yet.
    val useKropp = remember { mutableStateOf(MmkvManager.decodeSettingsBool("pm_probe_kropp", true)) }
    val useCf = remember { mutableStateOf(MmkvManager.decodeSettingsBool("pm_probe_cf", true)) }
    // rememberUpdatedState lets the long-running probe lambda read the latest running value rather
    // than the one captured when the coroutine started.
    val liveRunning = rememberUpdatedState(running)
    val probeResults = remember { mutableStateOf(emptyList<ProxyMgProbe.Result>()) }
    val probeError = remember { mutableStateOf("") }
    val probeAt = remember { mutableLongStateOf(0L) }
    val showProbeIp = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Read during composition; because the ticker forces a recomposition every two seconds, a
    // server change is picked up within about that time.
    val selectedGuid = MmkvManager.getSelectServer()
    // Runs on first composition and again whenever running or the selected server changes.
    // Cancelling the job makes its finally block clear probing, so stale results from another
    // server or state never stay visible.
    LaunchedEffect(running, selectedGuid) {
        probeJob.value?.cancel()
        probeResults.value = emptyList()
        probeError.value = ""
        probeAt.longValue = 0L
        showProbeIp.value = false
    }
    val tick = remember { mutableIntStateOf(0) }
    // The loop lives as long as the dialog is composed and is cancelled with it; each increment
    // changes a key of the info list.
    LaunchedEffect(Unit) {
        while (true) {
            delay(2_000)
            tick.intValue++
        }
    }

    // Each tick re-queries the active network. Any exception while reading it collapses the list
    // to a single Status row instead of crashing the dialog.
    val info = remember(tick.intValue, reveal.value) {
        try {
            val network = cm.activeNetwork
            val caps = cm.getNetworkCapabilities(network)
            val link = cm.getLinkProperties(network)
            // Transports are joined in list order, e.g. a VPN carried over Wi-Fi gives "VPN /
            // Wi-Fi"; with no capabilities, or none matching, it falls back to "Unavailable".
            val active = listOf(
                NetworkCapabilities.TRANSPORT_VPN to "VPN",
                NetworkCapabilities.TRANSPORT_WIFI to "Wi-Fi",
                NetworkCapabilities.TRANSPORT_CELLULAR to "Mobile",
                NetworkCapabilities.TRANSPORT_ETHERNET to "Ethernet",
            ).filter { (type, _) -> caps?.hasTransport(type) == true }
                .joinToString(" / ") { it.second }
                .ifEmpty { "Unavailable" }
            // The copy button filters rows by these label strings, so renaming the DNS or
            // Interface labels would put them into the copied report.
            listOf(
                "Active network" to active,
                "VPN transport" to if (caps?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true) "Yes" else "No",
                "Internet validated" to if (caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true) "Yes" else "No / unknown",
                "VPN mode configured" to if (SettingsManager.isVpnMode()) "Yes" else "No",
                "Split tunneling configured" to if (MmkvManager.decodeSettingsBool("pref_per_app_proxy")) "Yes" else "No",
                "LAN bypass configured" to if (SettingsManager.routingRulesetsBypassLan()) "Yes" else "No",
                "IPv6 configured" to if (MmkvManager.decodeSettingsBool("pref_ipv6_enabled")) "Enabled" else "Disabled",
                "LAN proxy sharing" to if (MmkvManager.decodeSettingsBool("pref_proxy_sharing_enabled")) "Enabled" else "Disabled",
                "Root mode configured" to if (SettingsManager.isRootMode()) "Yes" else "No",
                "Configured MTU" to SettingsManager.getVpnMtu().toString(),
                "Metered network" to if (cm.isActiveNetworkMetered) "Yes" else "No",
                "Interface" to (link?.interfaceName ?: "Unknown"),
                "MTU" to if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // An MTU of zero or less is treated as not set; on releases before Android Q
                    // the value is not read at all.
                    link?.mtu?.takeIf { it > 0 }?.toString() ?: "Default / unknown"
                } else {
                    "Unknown"
                },
                "DNS servers (active network)" to if (reveal.value) {
                    // A null hostAddress becomes an empty entry; when hidden, only the count is
                    // shown, with 0 when link properties are missing.
                    link?.dnsServers?.joinToString(", ") { it.hostAddress.orEmpty() } ?: "Unknown"
                } else {
                    "${link?.dnsServers?.size ?: 0} (addresses hidden)"
                },
                "Private DNS active" to if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    // isPrivateDnsActive exists only from Android P onward, hence the version
                    // guard.
                    if (link?.isPrivateDnsActive == true) "Yes" else "No / unknown"
                } else {
                    "Unsupported"
                },
                "Default IPv4 route" to if (link?.routes?.any { it.isDefaultRoute && it.destination.address is Inet4Address } == true) "Present" else "Not reported",
                "Default IPv6 route" to if (link?.routes?.any { it.isDefaultRoute && it.destination.address is Inet6Address } == true) "Present" else "Not reported",
                "Captive portal" to if (caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL) == true) "Detected" else "Not reported",
                "Network downstream estimate" to (
                    caps?.linkDownstreamBandwidthKbps?.takeIf { it > 0 }?.let { "$it kbit/s (estimate)" } ?: "Unknown"
                    ),
                "IPv4 addresses" to (link?.linkAddresses?.count { it.address is Inet4Address }?.toString() ?: "Unknown"),
                "IPv6 addresses" to (link?.linkAddresses?.count { it.address is Inet6Address }?.toString() ?: "Unknown"),
            )
        } catch (_: Throwable) {
            // Returned in place of every row, so the copy report then holds only this line.
            listOf("Status" to "Network information unavailable")
        }
    }

    AlertDialog(
        onDismissRequest = close,
        confirmButton = {
            TextButton(close) { Text(stringResource(android.R.string.ok)) }
        },
        title = { Text("Network diagnostics") },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Reflects the parameter directly, while the probe lambda uses liveRunning.
                Text(
                    if (running) "Client service running" else "Client disconnected",
                    color = MaterialTheme.colorScheme.primary,
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Show DNS addresses", modifier = Modifier.weight(1f))
                    // Changing this rebuilds info immediately because reveal is one of its keys.
                    Switch(checked = reveal.value, onCheckedChange = { reveal.value = it })
                }
                // Each row is rendered as a small label over its value.
                info.forEach { (label, value) ->
                    Column {
                        Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
                        Text(value, style = MaterialTheme.typography.bodyMedium)
                    }
                }
                HorizontalDivider()
                Text("Connection verification", style = MaterialTheme.typography.titleMedium)
                Text(
                    "Runs selected HTTPS requests explicitly through the local proxy. The services see the exit IP. No direct fallback is attempted; internal routing rules may still select a direct route.",
                    style = MaterialTheme.typography.bodySmall,
                )
                // Both service switches are disabled while probing, so the values the probe reads
                // cannot change mid-run.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("KROPP.TO", modifier = Modifier.weight(1f))
                    Switch(
                        checked = useKropp.value,
                        onCheckedChange = {
                            useKropp.value = it
                            MmkvManager.encodeSettings("pm_probe_kropp", it)
                        },
                        enabled = !probing.value,
                    )
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Cloudflare", modifier = Modifier.weight(1f))
                    Switch(
                        checked = useCf.value,
                        onCheckedChange = {
                            useCf.value = it
                            MmkvManager.encodeSettings("pm_probe_cf", it)
                        },
                        enabled = !probing.value,
                    )
                }
                // Enabled only while running, not already probing, and with at least one service
                // switched on. Each click clears the previous results, error and IP reveal before
                // launching the new job.
                Button(
                    onClick = {
                        probing.value = true
                        probeResults.value = emptyList()
                        probeError.value = ""
                        showProbeIp.value = false
                        probeJob.value = scope.launch {
                            try {
                                // The generation is captured before probing; the predicate passed
                                // below is true only while the service still reports running and
                                // generation(true) still equals this captured value.
                                val generation = ProxyMgProbe.generation(liveRunning.value)
                                // Dispatchers.Default keeps the probe off the main thread; the
                                // state writes after it run back on the composition scope's
                                // dispatcher.
                                val out = withContext(Dispatchers.Default) {
                                    ProxyMgProbe.probe(
                                        selectedGuid,
                                        useKropp.value,
                                        useCf.value,
                                        { liveRunning.value && ProxyMgProbe.generation(true) == generation },
                                        TrafficAccounting.Skip,
                                    )
                                }
                                // Results and the timestamp are written only on success; an
                                // exception leaves results empty and fills the error text instead.
                                probeResults.value = out
                                probeAt.longValue = System.currentTimeMillis()
                            } catch (e: CancellationException) {
                                // Cancel, or the reset effect: not a probe error.
                                throw e
                            } catch (e: Throwable) {
                                // A throwable without a message shows the generic text.
                                probeError.value = e.message ?: "Probe failed"
                            } finally {
                                // Also runs on cancellation, so the progress bar and Cancel button
                                // disappear whether the user cancelled or the reset effect did.
                                probing.value = false
                            }
                        }
                    },
                    enabled = running && !probing.value && (useKropp.value || useCf.value),
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text(if (probing.value) "Testing selected HTTPS endpoints…" else "Test current proxy")
                }
                // The Cancel button only cancels the job; clearing probing is left to the job's
                // finally block.
                if (probing.value) {
                    LinearProgressIndicator(Modifier.fillMaxWidth())
                    TextButton(onClick = { probeJob.value?.cancel() }) {
                        Text(stringResource(android.R.string.cancel))
                    }
                }
                if (probeError.value.isNotEmpty()) {
                    Text(probeError.value, color = MaterialTheme.colorScheme.error)
                }
                // Results are hidden once running turns false, even before the reset effect clears
                // them.
                if (probeResults.value.isNotEmpty() && running) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("Show observed exit IP", modifier = Modifier.weight(1f))
                        Switch(checked = showProbeIp.value, onCheckedChange = { showProbeIp.value = it })
                    }
                    probeResults.value.forEach { probe ->
                        Text(
                            "${probe.service} · ${if (probe.error == null) "HTTPS OK · ${probe.ms} ms" else "Failed · ${probe.error}"}",
                            color = if (probe.error == null) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error,
                        )
                        // When hidden, only the address family is shown, chosen by the presence of
                        // a colon, e.g. "2001:db8::1" shows "IPv6 hidden"; a country, if present,
                        // is appended either way.
                        probe.ip?.let { address ->
                            Text(
                                (if (showProbeIp.value) address else if (address.contains(':')) "IPv6 hidden" else "IPv4 hidden") +
                                    probe.country?.let { " · $it" }.orEmpty(),
                            )
                        }
                    }
                    // The comparison appears only when exactly two results carry an IP; one
                    // distinct value means both services saw the same exit.
                    val ips = probeResults.value.mapNotNull { it.ip }
                    if (ips.size == 2) {
                        Text(
                            if (ips.distinct().size == 1) "Both services observed the same exit IP."
                            else "Different exits observed. Routing, IP family or proxy rotation may explain the difference.",
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    // probeAt is set together with the results and reset together with them, so
                    // this shows the time of the displayed run.
                    Text(
                        "Checked: ${DateFormat.getDateTimeInstance().format(Date(probeAt.longValue))}",
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
                TextButton(onClick = {
                    try {
                        // If no activity handles the intent, the message is shown in the probe
                        // error slot, which the next probe click clears.
                        context.startActivity(Intent(Settings.ACTION_VPN_SETTINGS))
                    } catch (_: Throwable) {
                        probeError.value = "Android VPN settings unavailable"
                    }
                }) { Text("Open VPN / Always-on settings") }
                Text(
                    "Always-on and blocking without VPN are Android settings. The app does not enable them automatically.",
                    style = MaterialTheme.typography.bodySmall,
                )
                HorizontalDivider()
                TextButton(onClick = {
                    // DNS addresses and the interface name are left out of the copied report
                    val report = info.filterNot {
                        // Rows are removed by label: any row starting with "DNS servers", and the
                        // Interface row.
                        it.first.startsWith("DNS servers") || it.first == "Interface"
                    }.joinToString("\n") { "${it.first}: ${it.second}" }
                    val probeText = probeResults.value.joinToString("\n", prefix = "\n") {
                        "${it.service}: ${it.error ?: "HTTPS OK"} · ${it.ms} ms"
                    }
                    (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
                        .setPrimaryClip(ClipData.newPlainText("SAMPLENET.EXAMPLE diagnostics", report + probeText))
                    copied.value = true
                }) { Text(if (copied.value) "Copied" else "Copy redacted diagnostics") }
                // Shown beneath the copy button as a standing caveat on everything above.
                Text(
                    "Local OS snapshot only. A validated network does not prove DNS leak protection or anonymity.",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        },
    )
}
