/*
 * Builds the TV main screen: a modal drawer around a toolbar, the group tab bar, the selected
 * group's profiles and a status bar, all fed by MainViewModel's uiState and the selected group's
 * server state. Most of the code routes D-pad focus. One part sets a pending target
 * (focusToRestore, editOrigin, removalWatch, drawerOrigin), and effects or TvProfileGroup carry it
 * out; TvProfileGroup reports back through onFocusRestored. The drawer stores its origin when it
 * opens, and the closed-state effect returns focus there. User commands leave only as MainAction
 * values through onAction.
 */
package com.belvetec.ang.ui.tv.main

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.tv.material3.DrawerState
import androidx.tv.material3.DrawerValue
import androidx.tv.material3.ModalNavigationDrawer
import androidx.tv.material3.rememberDrawerState
import com.belvetec.ang.R
import com.belvetec.ang.ui.mobile.main.MainAction
import com.belvetec.ang.ui.mobile.main.component.MainDestination
import com.belvetec.ang.ui.mobile.main.component.drawerItems
import com.belvetec.ang.ui.tv.compose.TvActionDialog
import com.belvetec.ang.ui.tv.compose.TvIconButton
import com.belvetec.ang.ui.tv.compose.dpadBackNavigation
import com.belvetec.ang.ui.tv.compose.dpadClickable
import com.belvetec.ang.ui.tv.compose.dpadFocusOutline
import com.belvetec.ang.ui.tv.compose.dpadLogicalHorizontalNavigation
import com.belvetec.ang.ui.tv.compose.dpadPopupHorizontalNavigation
import com.belvetec.ang.ui.tv.compose.dpadTopBarFocusNavigation
import com.belvetec.ang.ui.tv.compose.dpadVerticalFocusNavigation
import com.belvetec.ang.ui.tv.compose.rememberDpadFocusTargets
import com.belvetec.ang.ui.tv.compose.requestFocusWhenReady
import com.belvetec.ang.vm.MainViewModel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

/** Opens the drawer and remembers where focus goes back to when it closes. */
internal fun openDrawer(
    drawerState: DrawerState,
    drawerOrigin: MutableState<TvMainFocusTarget.DrawerOrigin?>,
    origin: TvMainFocusTarget.DrawerOrigin,
) {
    // The origin is stored before opening, so the effect watching the drawer finds it when the
    // drawer closes.
    drawerOrigin.value = origin
    drawerState.setValue(DrawerValue.Open)
}

/** Closing is all this does; TvMainScreen returns focus to the drawer origin once it is closed. */
internal fun closeDrawer(drawerState: DrawerState) = drawerState.setValue(DrawerValue.Closed)

/** Hides the search field and clears the query, so the full list comes back. */
internal fun closeSearch(onAction: (MainAction) -> Unit, showSearch: MutableState<Boolean>) {
    // The field is hidden first; the empty query then restores the full list.
    showSearch.value = false
    onAction(MainAction.Search(""))
}

/**
 * The when is exhaustive, so a new TvToolbarAction needs an icon here and a label below.
 */
private val TvToolbarAction.icon: Int
    @DrawableRes get() = when (this) {
        TvToolbarAction.Start -> R.drawable.ic_fab_check
        TvToolbarAction.Test -> R.drawable.ic_check_update_24dp
        TvToolbarAction.Search -> R.drawable.ic_search_24dp
        TvToolbarAction.Add -> R.drawable.ic_add_24dp
        TvToolbarAction.Restart -> R.drawable.ic_refresh_24dp
        TvToolbarAction.More -> R.drawable.ic_more_vert_24dp
    }

@StringRes
private fun TvToolbarAction.label(isRunning: Boolean): Int = when (this) {
    // Start doubles as Stop while the service runs.
    TvToolbarAction.Start -> if (isRunning) R.string.acc_stop else R.string.acc_start
    TvToolbarAction.Test -> R.string.tv_toolbar_test
    TvToolbarAction.Search -> R.string.acc_search
    TvToolbarAction.Add -> R.string.tv_toolbar_add
    TvToolbarAction.Restart -> R.string.tv_toolbar_restart
    TvToolbarAction.More -> R.string.acc_more
}

/** The import choices behind Add. */
private enum class TvAddChoice(@StringRes val labelRes: Int, val action: MainAction) {
    /**
     * Each choice sends its MainAction directly.
     */
    Clipboard(R.string.proxymg_import_clipboard, MainAction.ImportClipboard),
    QRCode(R.string.proxymg_import_qr, MainAction.ImportQRcode),
}

/** The actions behind More; deleting the group goes through the bulk-delete confirmation. */
private enum class TvMoreChoice(@StringRes val labelRes: Int, val action: MainAction, @StringRes val confirmRes: Int? = null) {
    TestAll(R.string.tv_more_test_all, MainAction.TestRealAllServers),
    Sort(R.string.tv_more_sort, MainAction.SortByTestResults),
    ExportAll(R.string.tv_more_export_all, MainAction.ExportAll),
    /**
     * Only DeleteAll has confirmRes, so only it goes through the bulk-delete confirmation.
     */
    DeleteAll(R.string.tv_more_delete_all, MainAction.RemoveAllServers, R.string.tv_confirm_delete_all),
}

@Composable
fun TvMainScreen(
    mainViewModel: MainViewModel,
    onAction: (MainAction) -> Unit,
    onNavigate: (MainDestination) -> Unit,
) {
    val uiState by mainViewModel.uiState.collectAsStateWithLifecycle()
    val groups = uiState.groups
    // An unknown selected id gives -1, which becomes the first group. With no groups, index 0
    // makes selectedGroup null and no profile list is shown.
    val selectedIndex = groups.indexOfFirst { it.id == uiState.selectedGroupId }.coerceAtLeast(0)
    val selectedGroup = groups.getOrNull(selectedIndex)

    val drawerState = rememberDrawerState(DrawerValue.Closed)
    // Saveable, so a drawer that closes after recreation can still return focus to where it was
    // opened.
    val drawerOrigin = rememberSaveable(stateSaver = TvMainFocusTarget.DrawerOrigin.Saver) {
        mutableStateOf<TvMainFocusTarget.DrawerOrigin?>(null)
    }
    val showSearch = rememberSaveable { mutableStateOf(false) }
    val onOpenDrawer = remember(drawerState) { TvMainScreenOpenDrawer(drawerState, drawerOrigin) }
    val onCloseDrawer = remember(drawerState) { TvMainScreenCloseDrawer(drawerState) }
    val onCloseSearch = remember(onAction) { TvMainScreenCloseSearch(onAction, showSearch) }

    // A pending focus move into the profile list; TvProfileGroup carries it out and reports back.
    var focusToRestore by remember { mutableStateOf<TvMainFocusTarget?>(null) }
    // The row whose editor is open; focus goes back to it when this screen resumes.
    var editOrigin by rememberSaveable(stateSaver = TvMainFocusTarget.Profile.Saver) {
        mutableStateOf<TvMainFocusTarget.Profile?>(null)
    }
    // A row that focus went back to although a dialog may be removing it right after.
    var removalWatch by remember { mutableStateOf<TvMainFocusTarget.Profile?>(null) }
    // A saveable counter passed on with lastReveals. A new number makes the earlier ProfileReveal
    // records, which carry the generation, stop matching.
    var revealGeneration by rememberSaveable { mutableIntStateOf(0) }
    // A plain map, not state, so recording a reveal never triggers recomposition.
    val lastReveals = remember { mutableMapOf<String, ProfileReveal>() }
    var showAdd by remember { mutableStateOf(false) }
    var showMore by remember { mutableStateOf(false) }

    val topBarFocus = remember { TvMainTopBarFocus() }
    // One FocusRequester per group id; a group that stays across list changes keeps the same
    // requester.
    val tabFocus = rememberDpadFocusTargets(groups.map { it.id }) { FocusRequester() }
    val tabRequesters = groups.map { tabFocus.getValue(it.id) }
    // Null when there are no groups, in which case moves toward the tabs fall back or report
    // false.
    val selectedTab = tabRequesters.getOrNull(selectedIndex)
    val tabListState = rememberLazyListState()
    val scroll = rememberTvProfileScrollState()
    val drawerFirstItem = remember { FocusRequester() }

    // The group's state flow is requested again only when the view model or the selected group
    // changes.
    val groupState by remember(mainViewModel, uiState.selectedGroupId) {
        mainViewModel.serverGroupState(uiState.selectedGroupId)
    }.collectAsStateWithLifecycle()
    // Held as state so long-running effects read the current row guids without restarting.
    val latestKeys = rememberUpdatedState(groupState.rows.map { it.guid })

    val lifecycleOwner = LocalLifecycleOwner.current
    // On every resume, focus either goes back to the row whose editor was open or, without one,
    // the selection is revealed again.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event != Lifecycle.Event.ON_RESUME) return@LifecycleEventObserver
            val origin = editOrigin
            if (origin != null) {
                // Cleared so a later resume does not return to the same row again.
                editOrigin = null
                focusToRestore = origin
            } else {
                // Another screen may have changed the selection, so it is revealed again.
                revealGeneration++
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        TvMainScreenObserverDisposable(lifecycleOwner, observer)
    }

    // First focus: the selected row when the shown group lists it, else the toolbar.
    val window = LocalWindowInfo.current
    // Saveable, so recreation does not run the first-focus logic again.
    var initialFocusDone by rememberSaveable { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        if (initialFocusDone) return@LaunchedEffect
        // Waits until the window has focus; isTrue passes the flag through unchanged.
        snapshotFlow { window.isWindowFocused }.first(isTrue)
        mainViewModel.awaitInitialProfilePage()
        val selected = mainViewModel.uiState.value.selectedGuid
        // The group list may still be loading, so the rows are awaited briefly.
        val index = selected?.let {
            // Waits up to 1000 ms for the selected guid to show up in the rows. Example: rows that
            // arrive after 1200 ms give null, then -1, and focus goes to the toolbar.
            withTimeoutOrNull(1_000) {
                snapshotFlow { latestKeys.value.indexOf(selected) }.first { isListedIndex(it) }
            }
        } ?: -1
        // Set before focus is asked, so the work is marked done even if the focus request is still
        // waiting.
        initialFocusDone = true
        if (selected != null && isListedIndex(index)) {
            // Carried out by TvProfileGroup, which can scroll to the row first.
            focusToRestore = TvMainFocusTarget.Profile(selected)
        } else {
            requestFocusWhenReady(topBarFocus.start)
        }
    }

    // The dialogs return focus to the selected row before removing it; once it is gone, focus
    // would be nowhere, so it moves to the group's tab.
    LaunchedEffect(removalWatch) {
        // A new watch restarts this effect and cancels the previous wait.
        val origin = removalWatch ?: return@LaunchedEffect
        // A timeout after 2000 ms yields null, which counts as not removed, so focus stays where
        // it is.
        val removed = withTimeoutOrNull(2_000) { profileRemoved(origin, latestKeys) } == true
        removalWatch = null
        if (removed) selectedTab?.let { requestFocusWhenReady(it) }
    }

    // currentValue changes only once the drawer has settled open or closed.
    val drawerOpen = drawerState.currentValue == DrawerValue.Open
    LaunchedEffect(drawerOpen) {
        if (drawerOpen) {
            // Opening always focuses the first drawer item.
            requestFocusWhenReady(drawerFirstItem)
            return@LaunchedEffect
        }
        // Each origin is used once; a drawer that closes without one moves no focus, including on
        // the first composition.
        val origin = drawerOrigin.value ?: return@LaunchedEffect
        drawerOrigin.value = null
        when (origin) {
            // A group tab whose group has gone falls back to the toolbar's first button.
            TvMainFocusTarget.Toolbar -> requestFocusWhenReady(topBarFocus.start)
            is TvMainFocusTarget.GroupTab ->
                requestFocusWhenReady(tabFocus[origin.id] ?: topBarFocus.start)
            is TvMainFocusTarget.Profile -> focusToRestore = origin
        }
    }

    ModalNavigationDrawer(
        drawerState = drawerState,
        drawerContent = {
            TvDrawerContent(drawerFirstItem, onCloseDrawer) { destination ->
                onCloseDrawer()
                // The drawer is closed before navigating.
                onNavigate(destination)
            }
        },
    ) {
        // onEdit records the row before sending the edit, so the resume observer can bring focus
        // back to it. onRestoreFocus also arms the removal watch for profile targets.
        TvMainDialogs(
            shareQRCodeBitmap = uiState.shareQRCodeBitmap,
            selectedGuid = uiState.selectedGuid.orEmpty(),
            onAction = onAction,
            onEdit = { request, origin ->
                editOrigin = origin
                onAction(request)
            },
            onRestoreFocus = { target ->
                focusToRestore = target
                if (target is TvMainFocusTarget.Profile) removalWatch = target
            },
        ) { dialogs ->
            Column(Modifier.fillMaxSize()) {
                // The toolbar reaches the tabs through onMoveDown, which reports false when there
                // is no tab.
                TvToolbar(
                    isRunning = uiState.isRunning,
                    topBarFocus = topBarFocus,
                    showSearch = showSearch.value,
                    searchQuery = uiState.searchQuery,
                    onOpenDrawer = { onOpenDrawer(TvMainFocusTarget.Toolbar) },
                    onMoveDown = { selectedTab?.requestFocus() ?: false },
                    onSearch = { onAction(MainAction.Search(it)) },
                    onCloseSearch = {
                        onCloseSearch()
                        topBarFocus.get(TvToolbarAction.Search).requestFocus()
                    },
                ) { action ->
                    when (action) {
                        TvToolbarAction.Start -> onAction(MainAction.ToggleService)
                        TvToolbarAction.Test -> onAction(MainAction.TestCurrentServer)
                        // Search works as a toggle; a second press hides the field and clears the
                        // query.
                        TvToolbarAction.Search -> if (showSearch.value) onCloseSearch() else showSearch.value = true
                        // Add and More only open dialogs; their choices send the actions.
                        TvToolbarAction.Add -> showAdd = true
                        TvToolbarAction.Restart -> onAction(MainAction.RestartService)
                        TvToolbarAction.More -> showMore = true
                    }
                }
                // Left on a tab opens the drawer with that tab as the origin; Up goes to the
                // toolbar's first button.
                TvGroupTabBar(
                    groups = groups,
                    mainViewModel = mainViewModel,
                    selectedIndex = selectedIndex,
                    listState = tabListState,
                    tabFocusRequesters = tabRequesters,
                    requestFocus = FocusRequester::requestFocus,
                    onOpenDrawer = { id -> onOpenDrawer(TvMainFocusTarget.GroupTab(id)) },
                    onMoveUp = { topBarFocus.start.requestFocus() },
                    onSelectGroup = { id -> onAction(MainAction.SelectGroup(id)) },
                )
                // weight(1f) gives the profile area all the height between the tab bar and the
                // status bar.
                Box(Modifier.weight(1f).fillMaxWidth()) {
                    if (selectedGroup != null) {
                        TvProfileGroupLayout(
                            group = selectedGroup,
                            contentPadding = PaddingValues(0.dp),
                            onAction = onAction,
                            headerModifier = Modifier,
                            actionButton = { icon, label, _, onClick ->
                                TvIconButton(painterResource(icon), label, onClick)
                            },
                        ) {
                            // onFocusRestored clears focusToRestore only if it still holds the
                            // reported target, so a newer target set meanwhile survives. A failed
                            // restore sends focus to the tab, or to the toolbar when there is
                            // none. The active profile is revealed only while no search query is
                            // set.
                            TvProfileGroup(
                                group = selectedGroup,
                                mainViewModel = mainViewModel,
                                uiState = uiState,
                                scroll = scroll,
                                dialogs = dialogs,
                                onAction = onAction,
                                focusToRestore = focusToRestore,
                                onFocusRestored = { target, restored ->
                                    if (focusToRestore == target) focusToRestore = null
                                    // A row that is gone leaves focus on the group's tab.
                                    if (!restored) (selectedTab ?: topBarFocus.start).requestFocus()
                                },
                                revealActiveProfile = uiState.searchQuery.isEmpty(),
                                revealGeneration = revealGeneration,
                                lastReveals = lastReveals,
                                onOpenDrawer = onOpenDrawer,
                                onBackToToolbar = { topBarFocus.start.requestFocus() },
                                onUpFromFirstRow = { selectedTab?.requestFocus() ?: false },
                            )
                        }
                    }
                }
                // Kept at the bottom, outside the weighted box, so it is always shown.
                MainTvStatusBar(uiState.displayText, uiState.testDisplayText)
            }

            // The dialog closes before its action is sent.
            if (showAdd) {
                TvActionDialog(
                    actions = TvAddChoice.entries,
                    labelOf = { stringResource(it.labelRes) },
                    onSelect = { choice ->
                        showAdd = false
                        onAction(choice.action)
                    },
                    onDismiss = { showAdd = false },
                    title = stringResource(R.string.tv_toolbar_add),
                )
            }
            // DeleteAll opens the bulk-delete confirmation; the other choices send their action at
            // once.
            if (showMore) {
                TvActionDialog(
                    actions = TvMoreChoice.entries,
                    labelOf = { stringResource(it.labelRes) },
                    onSelect = { choice ->
                        showMore = false
                        choice.confirmRes?.let { dialogs.bulkDelete(TvBulkDeleteTarget(it, choice.action)) }
                            ?: onAction(choice.action)
                    },
                    onDismiss = { showMore = false },
                )
            }
        }
    }
}

/**
 * A row of action buttons, with the search field after them when it is open.
 */
@Composable
private fun TvToolbar(
    isRunning: Boolean,
    topBarFocus: TvMainTopBarFocus,
    showSearch: Boolean,
    searchQuery: String,
    onOpenDrawer: () -> Unit,
    onMoveDown: () -> Boolean,
    onSearch: (String) -> Unit,
    onCloseSearch: () -> Unit,
    onToolbarAction: (TvToolbarAction) -> Unit,
) {
    // TvToolbarAction.visible chooses the buttons for the running state; order and focus follow
    // that list.
    val actions = TvToolbarAction.visible(isRunning)
    // The requesters in button order, which dpadTopBarFocusNavigation uses to step left and right.
    val order = actions.map(topBarFocus::get)
    val searchFocus = remember { FocusRequester() }
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 40.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        actions.forEachIndexed { index, action ->
            val requester = topBarFocus.get(action)
            // The same label serves as content description and tooltip text.
            val label = stringResource(action.label(isRunning))
            // Left from the first button opens the drawer; the preview takes it before the
            // ordered navigation would keep focus in place.
            val edge = if (index == 0) Modifier.dpadPopupHorizontalNavigation(onMovePrevious = onOpenDrawer) else Modifier
            TvIconButton(
                painterResource(action.icon),
                label,
                { onToolbarAction(action) },
                edge.dpadTopBarFocusNavigation(requester, order, onMoveDown),
                requester,
                tooltipText = label,
            )
        }
        if (showSearch) {
            // Runs each time the field enters composition, so opening search puts focus in the
            // field.
            LaunchedEffect(Unit) { requestFocusWhenReady(searchFocus) }
            OutlinedTextField(
                value = searchQuery,
                onValueChange = onSearch,
                modifier = Modifier
                    .weight(1f)
                    .focusRequester(searchFocus)
                    .dpadBackNavigation(onBack = onCloseSearch)
                    .onPreviewKeyEvent { event ->
                        // Up and down leave the single-line field instead of moving its cursor.
                        if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                        // The result of the move is returned, so a key whose move fails is not
                        // consumed.
                        when (event.key) {
                            Key.DirectionDown -> onMoveDown()
                            Key.DirectionUp -> topBarFocus.get(TvToolbarAction.Search).requestFocus()
                            else -> false
                        }
                    },
                placeholder = { Text(stringResource(R.string.tv_search_hint)) },
                singleLine = true,
            )
        }
    }
}

@Composable
private fun TvDrawerContent(
    firstItem: FocusRequester,
    onClose: () -> Unit,
    onNavigate: (MainDestination) -> Unit,
) {
    // The caller's firstItem comes first, so TvMainScreen can focus the drawer on opening; every
    // other item gets a requester made here.
    val requesters = remember(firstItem) { listOf(firstItem) + List(drawerItems.size - 1) { FocusRequester() } }
    Surface(
        modifier = Modifier.fillMaxHeight().width(300.dp).dpadBackNavigation(onBack = onClose),
        color = MaterialTheme.colorScheme.surface,
    ) {
        Column(Modifier.verticalScroll(rememberScrollState()).padding(vertical = 24.dp)) {
            // Every row is wired with the requesters of its neighbours above and below.
            drawerItems.forEachIndexed { index, item ->
                // Keys never leave the drawer by focus search: up and down stop at the ends and
                // moving towards the content closes it.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 12.dp, vertical = 2.dp)
                        .dpadFocusOutline(requesters[index])
                        .dpadVerticalFocusNavigation(
                            { requesters.getOrNull(index - 1)?.requestFocus(); true },
                            { requesters.getOrNull(index + 1)?.requestFocus(); true },
                        )
                        .dpadLogicalHorizontalNavigation(onMovePrevious = {}, onMoveNext = onClose)
                        .dpadClickable { onNavigate(item) }
                        .padding(horizontal = 16.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // No content description, since the label next to the icon already names the
                    // item.
                    Icon(painterResource(item.iconRes), null, Modifier.size(24.dp))
                    Spacer(Modifier.width(16.dp))
                    Text(stringResource(item.labelRes), style = MaterialTheme.typography.bodyLarge)
                }
            }
        }
    }
}
