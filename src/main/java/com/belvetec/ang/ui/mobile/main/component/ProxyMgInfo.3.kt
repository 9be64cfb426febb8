package com.belvetec.ang.ui.mobile.main.component

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.belvetec.ang.ui.mobile.main.MainAction
import org.json.JSONObject
import java.util.Locale

@Composable
private fun proxyMgTrafficLambda43(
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
                        // The floor of 1 keeps the divisions below from dividing by zero when
                        // every sample is 0. Upload and download share one scale, so the two lines
                        // can be compared directly.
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
                                // Five lines at quarter steps, including the top and bottom edges.
                                repeat(5) { i ->
                                        val y = size.height * i / 4f
                                        drawLine(grid, Offset(0f, y), Offset(size.width, y))
                                }
                                // At least two samples are needed to draw a segment. A single
                                // sample only shows the grid.
                                if (samples.size > 1) {
                                        for (idx in 1 until samples.size) {
                                                // Points are spread evenly over the full width. With
                                                // 5 samples, sample 2 lands at half the width.
                                                val x1 = size.width * (idx - 1) / (samples.size - 1)
                                                val x2 = size.width * idx / (samples.size - 1)
                                                // Canvas y grows downward, so 1 minus the ratio puts
                                                // the peak at the top edge and 0 at the bottom. With
                                                // height 100 and rate 50 of max 200, y is 75.
                                                val y1d = size.height * (1 - samples[idx - 1].second.toFloat() / maxRate.toFloat())
                                                val y2d = size.height * (1 - samples[idx].second.toFloat() / maxRate.toFloat())
                                                val y1u = size.height * (1 - samples[idx - 1].first.toFloat() / maxRate.toFloat())
                                                val y2u = size.height * (1 - samples[idx].first.toFloat() / maxRate.toFloat())
                                                drawLine(down, Offset(x1, y1d), Offset(x2, y2d), strokeWidth = stroke)
                                                drawLine(up, Offset(x1, y1u), Offset(x2, y2u), strokeWidth = stroke)
                                        }
                                }
                        }
                        Text(
                                text = "Download / Upload · letzte ${samples.size} Messpunkte",
                                style = MaterialTheme.typography.bodySmall
                        )
                }

                // time and start are in milliseconds, and missing keys read as 0. A negative span
                // is clamped to 0. For example, 7_380_000 ms becomes 7380 s, shown as 2 h 3 min.
                val duration = ((stat.value.optLong("time") - stat.value.optLong("start")) / 1000).coerceAtLeast(0)
                if (fresh) {
                        Text("Sitzungsdauer: ${duration / 3600} h ${(duration / 60) % 60} min")
                        Text("Upload gesamt: ${stat.value.optLong("upTotal").toMb()}")
                        Text("Download gesamt: ${stat.value.optLong("downTotal").toMb()}")
                        Text("Direktverkehr gesamt: ${stat.value.optLong("directTotal").toMb()}")
                        Text("Spitze ↑ ${proxyMgTrafficRate(stat.value.optLong("upPeak"))} / ↓ ${proxyMgTrafficRate(stat.value.optLong("downPeak"))}")
                        Text("Direkt ↑ ${proxyMgTrafficRate(stat.value.optLong("directUp"))} / ↓ ${proxyMgTrafficRate(stat.value.optLong("directDown"))}")
                        // This skips the averages when no time has passed, so the division by
                        // duration never sees zero.
                        if (duration > 0) {
                                val avgUp = stat.value.optLong("upTotal") / duration
                                val avgDown = stat.value.optLong("downTotal") / duration
                                Text("Durchschnitt ↑ ${proxyMgTrafficRate(avgUp)} / ↓ ${proxyMgTrafficRate(avgDown)}")
                        }
                } else {
                        Text("Keine aktuellen Messwerte.")
                }

                // The details view is closed before the usage view opens.
                TextButton(
                        onClick = {
                                showDetails.value = false
                                showUsage.value = true
                        },
                        content = {
                                Text("Details anzeigen")
                        }
                )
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
 * This uses decimal megabytes. Locale.US keeps the dot as the separator, so 2_500_000 is shown as
 * "2.50 MB".
 */
private fun Long.toMb(): String = String.format(Locale.US, "%.2f MB", this / 1_000_000.0)

@Composable
private fun proxyMgTrafficLambda42(showDetails: MutableState<Boolean>) {
        TextButton(
                onClick = { showDetails.value = false },
                content = {
                        Text("Schließen")
                }
        )
}
