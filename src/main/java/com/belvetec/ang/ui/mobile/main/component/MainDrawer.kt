/*
 * Builds the main navigation drawer: a scrollable column with an empty fixed-height header,
 * followed by one entry per destination. The two lists set the order, and the secondary
 * destinations are appended after the primary ones so a divider can be placed at that boundary by
 * index. Tapping an entry only passes the destination to the callback; this code does not close
 * the drawer.
 */
package com.belvetec.ang.ui.mobile.main.component

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DrawerState
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.NavigationDrawerItemDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.belvetec.ang.ui.mobile.compose.AppDivider
import com.belvetec.ang.ui.mobile.compose.verticalScrollbar

/**
 * Primary destinations, shown first; the size of this list marks where the divider goes.
 */
val primaryDrawerItems = listOf(
    MainDestination.Subscriptions,
    MainDestination.PerAppProxy,
    MainDestination.Routing,
    MainDestination.UserAssets,
    MainDestination.Settings
)

/**
 * Full ordered list, so index primaryDrawerItems.size (5) is the first secondary entry,
 * CheckUpdate.
 */
val drawerItems = primaryDrawerItems + listOf(
    MainDestination.CheckUpdate,
    MainDestination.Logcat,
    MainDestination.BackupRestore,
    MainDestination.About
)

@Composable
fun MainDrawerContent(
    drawerState: DrawerState,
    onNavigate: (MainDestination) -> Unit,
) {
    // Remembered so the position survives recomposition; verticalScroll and the scrollbar both
    // read this same state.
    val drawerScrollState = rememberScrollState()
    // fillMaxWidth(0.75f) makes the sheet three quarters of the available width, e.g. 300 dp on a
    // 400 dp screen.
    ModalDrawerSheet(
        drawerState = drawerState,
        modifier = Modifier.fillMaxWidth(0.75f),
        drawerContainerColor = MaterialTheme.colorScheme.surface
    ) {
        Column(
            modifier = Modifier
                .verticalScroll(drawerScrollState)
                .verticalScrollbar(drawerScrollState),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Drawer header area
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(180.dp),
            ) {
            }
            drawerItems.forEachIndexed { index, item ->
                // Separate the secondary items from the primary ones
                if (index == primaryDrawerItems.size) {
                    // Drawn before index 5, between Settings and CheckUpdate.
                    AppDivider()
                }
                // selected is always false, so no entry is highlighted. The click lambda is
                // remembered per onNavigate and item, so it is recreated only when either changes.
                NavigationDrawerItem(
                    modifier = Modifier.padding(NavigationDrawerItemDefaults.ItemPadding),
                    label = {
                        Text(stringResource(item.labelRes))
                    },
                    selected = false,
                    onClick = remember(onNavigate, item) { { onNavigate(item) } },
                    icon = {
                        Icon(painterResource(item.iconRes), null)
                    }
                )
            }
        }
    }
}
