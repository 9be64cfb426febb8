package com.belvetec.ang.ui.mobile.main.component

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.belvetec.ang.R

/**
 * Endpunkt-Ort (nur aktiv, wenn die Geo-Anzeige erlaubt ist). Flagge + Land
 * nach außen - zusätzliche Details nur, wenn die Detail-Anzeige eingeschaltet ist.
 * LAN/Inselnetze werden vom Geo-Check nie abgefragt.
 */
@Composable
fun ProxyMgEndpoint(host: String?) {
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
        return
    }

    // Neu holen, wenn der Server oder die Anzeige-Revision wechselt.
    val revision = ProxyMgDisplay.revision
    // Keyed on host and revision, so a result from the previous server is never shown for the new
    // one.
    var info by remember(host, revision) { mutableStateOf<ProxyMgGeo.Info?>(null) }
    var finished by remember(host, revision) { mutableStateOf(false) }
    LaunchedEffect(host, revision) {
        if (!host.isNullOrBlank()) info = ProxyMgGeo.get(host)
        // Set even for a blank host or a null result, so the text leaves the loading state.
        finished = true
    }
    val g = info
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
    val vpnUp by net.active.hasActive.collectAsState()
    val info by produceState<ProxyMgGeo.Info?>(null, vpnUp) {
        // Cleared first, so the old location never stays visible after the tunnel goes down or
        // while the new query runs.
        value = null
        if (vpnUp) value = ProxyMgGeo.fetchOwn()
    }
    val i = info ?: return
    androidx.compose.foundation.layout.Column(verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(2.dp)) {
        Text(
            "Außenstandort · ${i.query}",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelMedium
        )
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
    // Brackets are stripped so "[::1]" matches. A null host counts as non-local, ends up in the
    // geo path and shows "not determined" without a query.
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
