package com.belvetec.ang.ui.mobile.main

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.PrimaryScrollableTabRow
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.belvetec.ang.R
import com.belvetec.ang.dto.GroupMapItem
import com.belvetec.ang.extension.isComplexType
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.ui.mobile.compose.AppDivider
import com.belvetec.ang.ui.mobile.compose.LocalDarkTheme
import com.belvetec.ang.ui.mobile.compose.colorConfigType
import com.belvetec.ang.ui.mobile.compose.colorFabActive
import com.belvetec.ang.ui.mobile.compose.colorPing
import com.belvetec.ang.ui.mobile.compose.colorPingRed
import com.belvetec.ang.ui.mobile.compose.verticalScrollbar
import com.belvetec.ang.ui.mobile.main.component.LocationsView
import com.belvetec.ang.ui.mobile.main.component.MainBottomBar
import com.belvetec.ang.ui.mobile.main.component.MainDestination
import com.belvetec.ang.ui.mobile.main.component.MainDrawerContent
import com.belvetec.ang.ui.mobile.main.component.ProxyMgDashboard
import com.belvetec.ang.ui.mobile.main.component.ProxyMgDisplay
import com.belvetec.ang.ui.mobile.main.component.ProxyMgEndpoint
import com.belvetec.ang.ui.mobile.main.component.ProxyMgStatusDot
import com.belvetec.ang.ui.mobile.main.component.ProxyMgTraffic
import com.belvetec.ang.ui.mobile.main.component.ProxyMgVpnLocation
import com.belvetec.ang.ui.mobile.main.component.ProxyMgWordmark
import com.belvetec.ang.ui.mobile.main.component.ServerDeleteTarget
import com.belvetec.ang.ui.mobile.main.component.ServerRowUiModel
import com.belvetec.ang.ui.mobile.main.component.dispatch
import com.belvetec.ang.ui.mobile.main.component.serverMenuActions
import com.belvetec.ang.vm.MainViewModel
import kotlinx.coroutines.launch
import sh.calvin.reorderable.ReorderableItem
import sh.calvin.reorderable.rememberReorderableLazyListState

/**
 * The phone main screen: wordmark, dashboard, traffic panel, location lines, group tabs and the
 * server list, the status bar with the start button, and the drawer.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MainScreen(
    mainViewModel: MainViewModel,
    onAction: (MainAction) -> Unit,
    onNavigate: (MainDestination) -> Unit,
) {
    val uiState by mainViewModel.uiState.collectAsStateWithLifecycle()
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    val scope = rememberCoroutineScope()
    var showLocations by rememberSaveable { mutableStateOf(false) }
    var showSearch by rememberSaveable { mutableStateOf(false) }
    // Saveable so an open delete confirmation survives recreation.
    var deleteTarget by rememberSaveable(stateSaver = ServerDeleteTarget.Saver) {
        mutableStateOf<ServerDeleteTarget?>(null)
    }
    val compact = ProxyMgDisplay.compactDashboard
    val selectedHost = remember(uiState.selectedGuid) {
        uiState.selectedGuid?.let(MmkvManager::decodeServerConfig)?.address
    }
    // The status line and, below it, the last test result share the bar's two lines.
    val statusText = listOf(uiState.displayText, uiState.testDisplayText).filter { it.isNotBlank() }.joinToString("\n")

    ModalNavigationDrawer(
        drawerState = drawerState,
        drawerContent = {
            MainDrawerContent(drawerState) { destination ->
                scope.launch { drawerState.close() }
                onNavigate(destination)
            }
        },
    ) {
        Scaffold(
            topBar = {
                TopAppBar(
                    title = { ProxyMgWordmark(if (compact) 18 else 24) },
                    navigationIcon = {
                        IconButton(onClick = { scope.launch { drawerState.open() } }) {
                            Icon(painterResource(R.drawable.ic_menu_24dp), stringResource(R.string.acc_open_drawer))
                        }
                    },
                    actions = {
                        IconButton(onClick = {
                            // Closing the search also clears the filter.
                            if (showSearch) onAction(MainAction.Search(""))
                            showSearch = !showSearch
                        }) {
                            Icon(painterResource(R.drawable.ic_search_24dp), stringResource(R.string.acc_search_servers))
                        }
                        IconButton(onClick = { onAction(MainAction.ExportAll) }) {
                            Icon(painterResource(R.drawable.ic_share_24dp), stringResource(R.string.acc_export_all))
                        }
                    },
                )
            },
            bottomBar = {
                Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                    MainBottomBar(statusText, uiState.isRunning, LocalDarkTheme.current, onAction)
                }
            },
        ) { padding ->
            Column(Modifier.fillMaxSize().padding(padding)) {
                if (showSearch) {
                    OutlinedTextField(
                        value = uiState.searchQuery,
                        onValueChange = { onAction(MainAction.Search(it)) },
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp),
                        singleLine = true,
                        label = { Text(stringResource(R.string.acc_search)) },
                    )
                }
                ProxyMgDashboard(uiState.isRunning, onAction, onNavigate) { showLocations = true }
                ProxyMgTraffic(uiState.isRunning, onAction, onNavigate)
                // The compact dashboard leaves out the location lines.
                if (!compact) {
                    Row(
                        Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 2.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        if (uiState.isRunning) {
                            ProxyMgStatusDot()
                            Spacer(Modifier.width(8.dp))
                        }
                        ProxyMgEndpoint(selectedHost)
                    }
                    Box(Modifier.padding(horizontal = 24.dp, vertical = 2.dp)) { ProxyMgVpnLocation() }
                }
                if (uiState.groups.size > 1) GroupTabs(uiState.groups, uiState.selectedGroupId, onAction)
                ServerList(mainViewModel, uiState, onAction, { deleteTarget = it }, Modifier.weight(1f))
            }
        }
    }

    deleteTarget?.let { target ->
        AlertDialog(
            onDismissRequest = { deleteTarget = null },
            confirmButton = {
                TextButton(onClick = {
                    deleteTarget = null
                    onAction(MainAction.RemoveServer(target.guid))
                }) { Text(stringResource(R.string.ok)) }
            },
            dismissButton = { TextButton(onClick = { deleteTarget = null }) { Text(stringResource(R.string.cancel)) } },
            text = { Text(stringResource(R.string.confirm_delete_profile) + "\n" + target.profileName) },
        )
    }

    uiState.shareQRCodeBitmap?.let { bitmap ->
        AlertDialog(
            onDismissRequest = { onAction(MainAction.DismissQRCodeDialog) },
            confirmButton = {
                TextButton(onClick = { onAction(MainAction.DismissQRCodeDialog) }) { Text(stringResource(R.string.ok)) }
            },
            title = { Text(stringResource(R.string.pm_qr_title)) },
            text = {
                Image(bitmap.asImageBitmap(), contentDescription = null, modifier = Modifier.size(260.dp))
            },
        )
    }

    if (showLocations) LocationsView(mainViewModel, onDismiss = { showLocations = false })
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun GroupTabs(groups: List<GroupMapItem>, selectedGroupId: String, onAction: (MainAction) -> Unit) {
    val selectedIndex = groups.indexOfFirst { it.id == selectedGroupId }.coerceAtLeast(0)
    PrimaryScrollableTabRow(selectedTabIndex = selectedIndex, edgePadding = 12.dp) {
        groups.forEach { group ->
            Tab(
                selected = group.id == selectedGroupId,
                onClick = { onAction(MainAction.SelectGroup(group.id)) },
                text = {
                    // "" is the all-servers group, named by the app rather than a subscription.
                    Text(
                        if (group.id.isEmpty()) stringResource(R.string.filter_config_all) else group.remarks,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                },
            )
        }
    }
}

@Composable
private fun ServerList(
    mainViewModel: MainViewModel,
    uiState: MainUiState,
    onAction: (MainAction) -> Unit,
    onDelete: (ServerDeleteTarget) -> Unit,
    modifier: Modifier,
) {
    val groupId = uiState.selectedGroupId
    val groupStateFlow = remember(mainViewModel, groupId) { mainViewModel.serverGroupState(groupId) }
    val groupState by groupStateFlow.collectAsStateWithLifecycle()
    val rows = groupState.rows
    val listState = rememberLazyListState()
    val canReorder = groupState.canReorder(groupId, uiState.searchQuery)
    val reorderState = rememberReorderableLazyListState(listState) { from, to ->
        val fromGuid = from.key as? String
        val toGuid = to.key as? String
        if (fromGuid != null && toGuid != null) onAction(MainAction.MoveServer(groupId, fromGuid, toGuid))
    }
    // Scrolls to the located server once its row is listed, then reports the target handled.
    val locateTarget = uiState.locateTarget?.takeIf { it.groupId == groupId }
    LaunchedEffect(locateTarget, rows) {
        val target = locateTarget ?: return@LaunchedEffect
        val index = rows.indexOfFirst { it.guid == target.serverGuid }
        if (index < 0) return@LaunchedEffect
        listState.animateScrollToItem(index)
        onAction(MainAction.LocateHandled(target))
    }
    if (rows.isEmpty()) {
        Text(
            stringResource(R.string.server_list_empty),
            modifier = modifier.fillMaxWidth().padding(24.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
        return
    }
    LazyColumn(
        state = listState,
        modifier = modifier.fillMaxWidth().verticalScrollbar(listState),
        contentPadding = PaddingValues(bottom = 8.dp),
    ) {
        items(rows, key = { it.guid }) { row ->
            ReorderableItem(reorderState, key = row.guid, enabled = canReorder) { isDragging ->
                ServerRow(
                    row = row,
                    selected = row.guid == uiState.selectedGuid,
                    // Rows move by a long press only where the stored order can follow.
                    handle = if (canReorder) Modifier.longPressDraggableHandle() else Modifier,
                    background = if (isDragging) MaterialTheme.colorScheme.surfaceContainerHigh else Color.Transparent,
                    onAction = onAction,
                    onDelete = onDelete,
                )
            }
        }
    }
}

@Composable
private fun ServerRow(
    row: ServerRowUiModel,
    selected: Boolean,
    handle: Modifier,
    background: Color,
    onAction: (MainAction) -> Unit,
    onDelete: (ServerDeleteTarget) -> Unit,
) {
    var menuOpen by remember { mutableStateOf(false) }
    Column(Modifier.background(background)) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .then(handle)
                .clickable { onAction(MainAction.SelectServer(row.guid)) }
                .padding(start = 8.dp, top = 8.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Selection marker.
            Box(
                Modifier
                    .width(4.dp)
                    .height(40.dp)
                    .background(if (selected) colorFabActive else Color.Transparent)
            )
            Column(Modifier.weight(1f).padding(start = 12.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(row.remarks, maxLines = 2, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyLarge)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    if (row.subscriptionBadge.isNotBlank()) {
                        Text(
                            row.subscriptionBadge.uppercase(),
                            color = MaterialTheme.colorScheme.primary,
                            style = MaterialTheme.typography.labelSmall,
                        )
                        Spacer(Modifier.width(8.dp))
                    }
                    Text(
                        row.statistics,
                        modifier = Modifier.weight(1f, fill = false),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    Spacer(Modifier.width(8.dp))
                    Text(row.typeDescription, color = colorConfigType, maxLines = 1, style = MaterialTheme.typography.bodySmall)
                }
            }
            if (row.testDelayMillis != 0L) {
                Text(
                    stringResource(R.string.server_test_delay_value, row.testDelayMillis),
                    color = if (row.testDelayMillis < 0) colorPingRed else colorPing,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Box {
                IconButton(onClick = { menuOpen = true }) {
                    Icon(painterResource(R.drawable.ic_more_vert_24dp), stringResource(R.string.acc_more))
                }
                DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                    serverMenuActions(row.profile.configType.isComplexType(), true).forEach { action ->
                        DropdownMenuItem(
                            text = { Text(stringResource(action.labelRes)) },
                            onClick = {
                                menuOpen = false
                                dispatch(action, row.guid, row.profile, onAction) { guid, name ->
                                    onDelete(ServerDeleteTarget(guid, name))
                                }
                            },
                        )
                    }
                }
            }
        }
        AppDivider(Modifier.padding(horizontal = 12.dp))
    }
}
