/*
 * Draws a compact dashboard header in Jetpack Compose, plus a reusable logo-and-text wordmark. The
 * dashboard holds no state of its own. The running flag sets the status text and its colour. Each
 * button only forwards its click, either to the onLocations callback or as a MainAction passed to
 * onAction.
 */
package com.belvetec.ang.ui.mobile.main.component

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.belvetec.ang.R
import com.belvetec.ang.ui.mobile.main.MainAction

/**
 * The size value sets both the text size in sp and the logo size in dp. The logo is size + 12 dp,
 * so the default of 24 gives a 36 dp image next to 24 sp text.
 */
@Composable
fun ProxyMgWordmark(size: Int = 24) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Image(
            painter = painterResource(R.drawable.proxy_mg_logo),
            contentDescription = null,
            modifier = Modifier.size((size + 12).dp),
        )
        Spacer(Modifier.width(6.dp))
        // The wordmark is split into two Text calls so the second part can take the theme's
        // primary colour. Negative letter spacing packs the heavy letters tightly.
        Text(text = "PROXY", fontSize = size.sp, fontWeight = FontWeight.Black, letterSpacing = (-1).sp)
        Text(text = ".MG", color = MaterialTheme.colorScheme.primary, fontSize = size.sp, fontWeight = FontWeight.Black, letterSpacing = (-1).sp)
    }
}

@Composable
fun ProxyMgDashboard(
    running: Boolean,
    onAction: (MainAction) -> Unit,
    @Suppress("UNUSED_PARAMETER") onNavigate: (MainDestination) -> Unit,
    onLocations: () -> Unit
) {
    val scheme = MaterialTheme.colorScheme

    // The vertical padding is only 2 dp, so the two rows stack with almost no gap.
    Column(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 2.dp)) {
        // Row 1 — Locations (sole action) + live status
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) makes the button take all width left after the spacer and status text.
            // heightIn sets a 40 dp minimum height without capping it.
            OutlinedButton(
                onClick = onLocations,
                modifier = Modifier.weight(1f).heightIn(min = 40.dp),
                contentPadding = PaddingValues(horizontal = 10.dp, vertical = 4.dp),
                content = { LocationsButtonLabel() }
            )
            Spacer(Modifier.width(10.dp))
            // When running, the online string shows in a fixed green that ignores the theme.
            // Otherwise the offline string uses onSurfaceVariant.
            Text(
                text = if (running) stringResource(R.string.pm_online) else stringResource(R.string.pm_offline),
                color = if (running) Color(0xFF45E078) else scheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelMedium,
            )
        }
        // Row 2 — "Profiles" label + test-all + sort
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) lets the label fill the row, pushing both text buttons to the right edge.
            Text(
                text = stringResource(R.string.pm_profiles),
                modifier = Modifier.weight(1f),
                color = scheme.onSurfaceVariant,
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 0.8.sp,
            )
            // Zero vertical content padding keeps this row shorter than the default TextButton
            // height.
            TextButton(onClick = { onAction(MainAction.TestRealAllServers) }, contentPadding = PaddingValues(horizontal = 6.dp, vertical = 0.dp), content = { TestAllButtonLabel() })
            TextButton(onClick = { onAction(MainAction.SortByTestResults) }, contentPadding = PaddingValues(horizontal = 6.dp, vertical = 0.dp), content = { SortButtonLabel() })
        }
    }
}

/**
 * Each label helper reads one string resource, so the shown text follows the device locale.
 */
@Composable
private fun LocationsButtonLabel() = Text(stringResource(R.string.pm_locations))

@Composable
private fun TestAllButtonLabel() = Text(stringResource(R.string.pm_test_all), style = MaterialTheme.typography.labelMedium)

@Composable
private fun SortButtonLabel() = Text(stringResource(R.string.pm_sort), style = MaterialTheme.typography.labelMedium)
