package com.belvetec.ang.ui.mobile.main.component

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.belvetec.ang.handler.NotificationManager

// Body of the traffic options sheet: the privacy and display switches, the connection
// diagnostics chips and the management buttons. The button actions close the sheet
// through the helpers proxyMgTrafficLambda4812 through proxyMgTrafficLambda4822.
@Composable
private fun proxyMgTrafficLambda48(
    onAction: (String) -> Unit,
    running: Boolean,
    onNavigate: (String) -> Unit,
    context: Context,
    showOptionsDelegate: MutableState<Boolean>,
    showUsageDelegate: MutableState<Boolean>,
    showDiagnosticsDelegate: MutableState<Boolean>
) {
    // Scrollable because the switches, chips and buttons together can be taller than the sheet.
    Column(Modifier.verticalScroll(rememberScrollState())) {
        Text("PRIVACY & DISPLAY", color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.labelLarge)
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // Switch handlers that only call ProxyMgDisplay capture no parameters, so an unkeyed
            // remember can't go stale.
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
            // Keyed on context and running so the handler passes the current connection state to
            // the notification; an unkeyed remember would keep the value from the first
            // composition. The preference is stored before the notification is refreshed.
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
                // Values are seconds, shown as whole minutes: 120 becomes "2 min", and 0 is
                // labelled "Aus". A chip is selected only on an exact match, so a stored interval
                // outside this list leaves no chip selected.
                listOf(0, 60, 120, 300).forEach { intValue ->
                    FilterChip(selected = ProxyMgDisplay.healthInterval == intValue, onClick = remember(intValue) { { ProxyMgDisplay.saveHealthInterval(intValue) } },
                        label = { Text(if (intValue == 0) "Aus" else "${intValue / 60} min") })
                }
            }
        Text("Android bestimmt Farbe und Animation des Statusleistensymbols.", style = MaterialTheme.typography.bodySmall)
        // Unkeyed, so this handler keeps the MutableState instances from the first composition;
        // callers must pass the same state objects on every recomposition. The options sheet
        // closes and the usage sheet opens in one click.
        TextButton(onClick = remember { { showOptionsDelegate.value = false; showUsageDelegate.value = true } }) { Text("Verbindung planen") }
        TextButton(onClick = remember { { showOptionsDelegate.value = false; showDiagnosticsDelegate.value = true } }) { Text("Verbindung diagnostizieren") }
        // Enabled only while running, so this action can't be sent with no active connection.
        TextButton(onClick = remember(onAction) { { proxyMgTrafficLambda4812(onAction, showOptionsDelegate) } }, enabled = running) { Text("Jetzt prüfen") }
        HorizontalDivider(Modifier.padding(vertical = 8.dp))
        Text("MANAGEMENT", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelLarge)
        // Keyed on onNavigate so a new callback from the caller replaces the captured one instead
        // of a stale one being invoked.
        TextButton(onClick = remember(onNavigate) { { proxyMgTrafficLambda4813(onNavigate, showOptionsDelegate) } }) { Text("Einstellungen") }
        TextButton(onClick = remember(onNavigate) { { proxyMgTrafficLambda4814(onNavigate, showOptionsDelegate) } }) { Text("Server bearbeiten") }
        TextButton(onClick = remember(onNavigate) { { proxyMgTrafficLambda4815(onNavigate, showOptionsDelegate) } }) { Text("Notepad & Pins") }
        // Keyed on this, the Column scope, and context, the two values the helper receives along
        // with the sheet state.
        TextButton(onClick = remember(this, context) { { proxyMgTrafficLambda4816(this, showOptionsDelegate, context) } }) { Text("Standorttabellen-Datei importieren") }
        TextButton(onClick = remember(onNavigate) { { proxyMgTrafficLambda4817(onNavigate, showOptionsDelegate) } }) { Text("Backup und QR") }
        TextButton(onClick = remember(onNavigate) { { proxyMgTrafficLambda4818(onNavigate, showOptionsDelegate) } }) { Text("Routingregeln") }
        // Like the check button, this can be used only while running.
        TextButton(onClick = remember(onAction) { { proxyMgTrafficLambda4819(onAction, showOptionsDelegate) } }, enabled = running) { Text("Core-Verhalten umschalten") }
        TextButton(onClick = remember(onAction) { { proxyMgTrafficLambda4820(onAction, showOptionsDelegate) } }) { Text("Ziel- und Bypass-Tab wiederherstellen") }
        TextButton(onClick = remember(onAction) { { proxyMgTrafficLambda4821(onAction, showOptionsDelegate) } }) { Text("Tab für lokalen Proxy") }
        // Unlike the other management actions, the helper here gets no showOptionsDelegate.
        TextButton(onClick = remember(this, context) { { proxyMgTrafficLambda4822(this, context) } }) { Text("Laufzeitprotokoll löschen") }
        TextButton(onClick = remember { { ProxyMgDisplay.refresh() } }) { Text("Standortdaten aktualisieren") }
        Text("Standortdaten: geoip.example · Die öffentlichen Server-IP-Adressen werden zur Standortbestimmung an diese API gesendet. Serverstandort kann vom VPN-Ausgang abweichen.",
            style = MaterialTheme.typography.bodySmall)
    }
}
