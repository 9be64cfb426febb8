/*
 * Shows locally recorded session usage in a dialog, with a switch that turns recording on or off,
 * totals for the last 30 days, the most recent entries and a history reset. The dialog reads the
 * history from ProxyMgUsage once into remembered state. That state changes only when Refresh
 * reloads it or Clear empties it. Each recomposition filters it by the "end" timestamp. The
 * confirm flag controls a second dialog, which is drawn over the first before anything is deleted.
 */
package com.belvetec.ang.ui.mobile.main.component

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.ProxyMgUsage

import java.text.DateFormat
import java.util.Date
import java.util.Locale

import org.json.JSONObject

@Composable
fun ProxyMgUsageDialog(close: () -> Unit) {
    // Seeded once from the stored flag. The switch updates both this state and the ENABLED
    // setting, so the two stay in step while the dialog is open.
    var enabled by remember { mutableStateOf(ProxyMgUsage.enabled()) }
    // Sessions that complete while the dialog is open do not appear until Refresh reloads them.
    var history by remember { mutableStateOf(ProxyMgUsage.read()) }
    var confirm by remember { mutableStateOf(false) }
    // The Long literals keep the product in Long range. 30 days is 2,592,000,000 ms, which exceeds
    // the Int maximum of 2,147,483,647.
    val cutoff = System.currentTimeMillis() - 30L * 24L * 60L * 60L * 1000L
    // optLong returns 0 for a missing or non-numeric "end", so such records fall before the cutoff
    // and are left out.
    val entries = history.filter { it.optLong("end") >= cutoff }

    AlertDialog(
        onDismissRequest = close,
        confirmButton = { TextButton(close) { Text("OK") } },
        title = { Text("Usage history") },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(text = "Store local session statistics", modifier = Modifier.weight(1f))
                    Switch(
                        checked = enabled,
                        onCheckedChange = {
                            enabled = it
                            MmkvManager.encodeSettings(ProxyMgUsage.ENABLED, it)
                        }
                    )
                }
                Text(
                    text = "Optional. Stores completed session duration and byte counts locally, no IP addresses, destinations or server names. Up to 200 sessions / 30 days.",
                    style = MaterialTheme.typography.bodySmall
                )
                OutlinedCard(modifier = Modifier.fillMaxWidth()) {
                    Column(
                        modifier = Modifier.padding(12.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        Text(text = "Last 30 days", style = MaterialTheme.typography.labelLarge)
                        Text(text = "${entries.size} completed sessions")
                        Text(text = "Upload: ${formatBytes(entries.sumOf { it.optLong("up") })}")
                        Text(text = "Download: ${formatBytes(entries.sumOf { it.optLong("down") })}")
                        Text(text = "Direct: ${formatBytes(entries.sumOf { it.optLong("direct") })}")
                        // Integer division drops the remainder, so a total of 119 gives "1 min".
                        Text(text = "Connected time: ${entries.sumOf { it.optLong("duration") } / 60} min")
                    }
                }
                // Takes the final 30 filtered entries and reverses them, so the list's last entry
                // is shown first.
                entries.takeLast(30).asReversed().forEach { item ->
                    HorizontalDivider()
                    // Uses the device's default locale and time zone for the timestamp.
                    val ended = DateFormat.getDateTimeInstance().format(Date(item.optLong("end")))
                    Text(text = ended, style = MaterialTheme.typography.labelMedium)
                    Text(text = "↑ ${formatBytes(item.optLong("up"))} · ↓ ${formatBytes(item.optLong("down"))}")
                    Text(
                        text = "Duration: ${item.optLong("duration") / 60} min · Direct: ${formatBytes(item.optLong("direct"))}",
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                if (entries.isEmpty()) {
                    Text(text = "No completed sessions recorded.")
                }
                TextButton({ history = ProxyMgUsage.read() }) { Text("Refresh") }
                // Depends on the full history rather than the filtered entries. It stays enabled
                // when every record is older than 30 days, even though the card shows zero
                // sessions.
                TextButton({ confirm = true }, enabled = history.isNotEmpty()) { Text("Clear all") }
            }
        },
        dismissButton = null
    )

    // Clear wipes storage and the in-memory history, then closes this dialog. Cancel or dismiss
    // only resets the flag.
    if (confirm) {
        AlertDialog(
            onDismissRequest = { confirm = false },
            confirmButton = { TextButton({ ProxyMgUsage.clear(); history = emptyList(); confirm = false }) { Text("Clear") } },
            dismissButton = { TextButton({ confirm = false }) { Text("Cancel") } },
            title = { Text("Clear usage history") },
            text = { Text("Remove all locally stored usage sessions?") }
        )
    }
}

/**
 * Divides by 1,000,000 (decimal megabytes). Locale.US fixes the decimal point, so 1,536,000 bytes
 * gives "1.54 MB".
 */
private fun formatBytes(value: Long): String =
    String.format(Locale.US, "%.2f MB", value / 1000000.0)
