/*
 * Small shared pieces of Compose UI. They include a spacer for the navigation bar, a thin divider
 * that follows the theme, a tappable icon-and-title row, a centered version block and a
 * single-line search field. Each one takes its colors and text styles from MaterialTheme, so they
 * follow the light or dark scheme. None of them keeps any state; all values come in from the
 * caller.
 */
package com.belvetec.ang.ui.mobile.compose

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsBottomHeight
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.belvetec.ang.R

/** Reserves the navigation bar's height at the end of a scrolling column. */
@Composable
fun NavigationBarsSpacer() {
    // The height comes from the system's navigation bar inset, so it is zero when the bar takes no
    // space at the bottom.
    Spacer(Modifier.windowInsetsBottomHeight(WindowInsets.navigationBars))
}

/**
 * A hairline divider using the theme's outlineVariant color, so it matches the light or dark
 * scheme.
 */
@Composable
fun AppDivider(modifier: Modifier = Modifier) {
    HorizontalDivider(modifier, thickness = 0.5.dp, color = MaterialTheme.colorScheme.outlineVariant)
}

/** One tappable line of a settings-like list: icon and title. */
@Composable
fun SettingsMenuItem(
    icon: Painter,
    title: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // clickable comes before padding in the chain, so the whole padded row, not just the icon and
    // text, responds to taps.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The title next to the icon already names the item, so the icon has no description of its
        // own.
        Icon(icon, contentDescription = null, modifier = Modifier.size(24.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
        Spacer(Modifier.width(24.dp))
        Text(title, style = MaterialTheme.typography.bodyLarge)
    }
}

/** Version and application id, centred at the foot of the About screen. */
@Composable
fun VersionInfoBlock(versionText: String, appIdText: String) {
    // Both lines are centered, and the app id is drawn smaller and dimmer than the version.
    Column(
        modifier = Modifier.fillMaxWidth().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(versionText, style = MaterialTheme.typography.bodyMedium)
        Text(appIdText, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/** The search field that a list screen shows under its top bar while searching. */
@Composable
fun SearchField(query: String, onQueryChange: (String) -> Unit) {
    // singleLine keeps the field at one line. Each edit goes straight to onQueryChange, and the
    // caller passes the new value back as query.
    OutlinedTextField(
        value = query,
        onValueChange = onQueryChange,
        label = { Text(stringResource(R.string.acc_search)) },
        singleLine = true,
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp),
    )
}
