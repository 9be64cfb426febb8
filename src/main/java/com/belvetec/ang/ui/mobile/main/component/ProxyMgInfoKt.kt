package com.belvetec.ang.ui.mobile.main.component

import android.os.SystemClock
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.ui.mobile.main.MainAction
import java.util.Locale
import org.json.JSONObject

@Composable
fun ProxyMgTraffic(running: Boolean, onAction: (MainAction) -> Unit, onNavigate: (MainDestination) -> Unit) {
    val context = LocalContext.current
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
    val samples = remember { mutableStateListOf<Pair<Long, Long>>() }
    var lastSample by remember { mutableLongStateOf(0L) }
    val statState = remember { mutableStateOf(JSONObject()) }
    var stat by statState
    var lastSessionStart by remember { mutableLongStateOf(0L) }
    var lastUpdateTick by remember { mutableLongStateOf(0L) }
    var lastSession by remember { mutableStateOf(JSONObject()) }
    val owner = LocalLifecycleOwner.current.lifecycle
    // Restarts whenever the run state, the interval or the lifecycle changes. An interval of zero
    // or less stops the health checks. The interval is in seconds, so 5 gives a 5000 ms delay. A
    // test fires only while the screen is at least RESUMED.
    LaunchedEffect(running, ProxyMgDisplay.healthInterval, owner) {
        while (running && ProxyMgDisplay.healthInterval > 0) {
            kotlinx.coroutines.delay(ProxyMgDisplay.healthInterval * 1000L)
            if (owner.currentState.isAtLeast(Lifecycle.State.RESUMED)) onAction(MainAction.TestCurrentServer)
        }
    }
    // Poll the stored traffic stats once per second while running
    LaunchedEffect(running) {
        while (running) {
            // A missing or unparsable setting becomes an empty object, so every optLong reads 0
            // and the stats show as not fresh.
            stat = try {
                JSONObject(MmkvManager.decodeSettingsString("proxy_mg_traffic") ?: "{}")
            } catch (_: Throwable) {
                JSONObject()
            }
            lastUpdateTick = SystemClock.elapsedRealtime()
            val sessionStart = stat.optLong("start")
            // A new nonzero "start" means a new session, so the old rate history is dropped. A
            // "start" of 0 keeps the history.
            if (sessionStart > 0L && sessionStart != lastSessionStart) {
                samples.clear()
                lastSample = 0L
                lastSessionStart = sessionStart
            }
            // Keeps the last populated snapshot. The reset below leaves it alone, so it is still
            // there after the proxy stops.
            if (stat.optLong("time") > 0L) lastSession = stat
            val tick = stat.optLong("time")
            // Samples are taken by "time" rather than by poll, so a value that has not been
            // rewritten is not recorded twice.
            if (tick > 0L && tick != lastSample) {
                // Caps the history at 60 entries by dropping the oldest, which is about one minute
                // when "time" advances each second.
                if (samples.size >= 60) samples.removeAt(0)
                samples.add(stat.optLong("up") to stat.optLong("down"))
                lastSample = tick
            }
            kotlinx.coroutines.delay(1000)
        }
        // A change of `running` cancels the old loop inside its delay, so this reset runs in the
        // new effect once `running` is false.
        stat = JSONObject()
        samples.clear()
        lastSample = 0L
        lastSessionStart = 0L
    }
    // Stats count as fresh while the last stored sample is at most 10 s old
    val fresh = running && stat.optLong("time") > 0L &&
        run {
            // Stored "time" is measured against elapsedRealtime. A negative age, meaning a stamp
            // ahead of the last tick, counts as stale, and so does any age over 10 s.
            val age = lastUpdateTick - stat.optLong("time")
            age >= 0L && age <= 10_000L
        }
    val up = if (fresh) formatRate(stat.optLong("up")) else "—"
    val down = if (fresh) formatRate(stat.optLong("down")) else "—"
    // Decimal megabytes with a US decimal point, so 2_500_000 bytes shows as "2.50 MB".
    val total = if (fresh) String.format(Locale.US, "%.2f MB", stat.optLong("total") / 1_000_000.0) else "—"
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
            // Shown only after stopping, and only if a snapshot with a nonzero "time" was ever
            // seen.
            if (!running && ProxyMgDisplay.keepLastStats && lastSession.optLong("time") > 0L) {
                val sessionTotal = String.format(Locale.US, "%.2f MB", lastSession.optLong("total") / 1_000_000.0)
                Text(
                    text = "Last session: $sessionTotal",
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            TextButton(onClick = { showOptions = true }) { optionsButtonLabel() }
            TextButton(onClick = { showDetails = true }) { detailsButtonLabel() }
            TextButton(onClick = { showImport = true }) { importButtonLabel() }
        }
    }
    if (showImport) {
        AlertDialog(
            onDismissRequest = { showImport = false; importText = "" },
            confirmButton = { importDialogConfirm(onAction, importTextState, showImportState) },
            dismissButton = { importDialogDismiss(showImportState, importTextState) },
            title = { importDialogTitle() },
            text = { importDialogText(onAction, importTextState, showImportState) }
        )
    }
    if (showDetails) {
        AlertDialog(
            onDismissRequest = { showDetails = false },
            confirmButton = { detailsDialogConfirm(showDetailsState) },
            title = { detailsDialogTitle() },
            text = {
                detailsDialogText(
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
    if (showUsage) ProxyMgUsageDialog { showUsage = false }
    if (showDiagnostics) ProxyMgNetworkDiagnostics(running) { showDiagnostics = false }
    if (showOptions) {
        AlertDialog(
            onDismissRequest = { showOptions = false },
            confirmButton = { optionsDialogConfirm(showOptionsState) },
            title = { optionsDialogTitle() },
            text = {
                optionsDialogText(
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
