/*
 * Renders one group of server profiles on the TV main screen as a one- or two-column collection
 * with D-pad focus, reordering and per-row action buttons. TvProfileGroup collects the group's
 * rows from the view model and builds one focus target per guid. It then either restores focus to
 * a requested profile or, if no restore is pending, lets RevealSelectedProfile scroll the selected
 * profile into view. Each TvProfileRow gets the focus targets of its neighbours so D-pad moves can
 * jump between rows and between matching buttons. lastReveals is shared by both paths, keyed by
 * group id, so a reveal already done for one generation, guid and layout is not repeated.
 */
package com.belvetec.ang.ui.tv.main

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.belvetec.ang.dto.GroupMapItem
import com.belvetec.ang.ui.mobile.compose.AppDivider
import com.belvetec.ang.ui.mobile.main.MainAction
import com.belvetec.ang.ui.mobile.main.MainUiState
import com.belvetec.ang.ui.mobile.main.component.ServerRowUiModel
import com.belvetec.ang.ui.tv.compose.DpadReorderDirection
import com.belvetec.ang.ui.tv.compose.DpadReorderItem
import com.belvetec.ang.ui.tv.compose.TvIconButton
import com.belvetec.ang.ui.tv.compose.TvReorderableItem
import com.belvetec.ang.ui.tv.compose.dpadBackNavigation
import com.belvetec.ang.ui.tv.compose.dpadClickable
import com.belvetec.ang.ui.tv.compose.dpadFocusOutline
import com.belvetec.ang.ui.tv.compose.dpadLongPressToMove
import com.belvetec.ang.ui.tv.compose.dpadOrderedFocusNavigation
import com.belvetec.ang.ui.tv.compose.dpadRowActionNavigation
import com.belvetec.ang.ui.tv.compose.dpadVerticalFocusNavigation
import com.belvetec.ang.ui.tv.compose.keepDpadReorderItemVisible
import com.belvetec.ang.ui.tv.compose.rememberDpadFocusTargets
import com.belvetec.ang.ui.tv.compose.rememberLazyDpadFocus
import com.belvetec.ang.ui.tv.compose.rememberSyncedDpadReorderState
import com.belvetec.ang.ui.tv.compose.requestFocusWhenReady
import com.belvetec.ang.ui.tv.compose.singleColumnDpadReorderTarget
import com.belvetec.ang.ui.tv.compose.twoColumnDpadReorderTarget
import com.belvetec.ang.vm.MainViewModel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Picks the profile to focus once guid is gone: the following key if there is one, else the
 * preceding key. It returns null if guid is absent or is the only key. Example: with keys [a, b,
 * c], removing c gives index 2, getOrNull(3) is null, so b is returned; removing b returns c.
 */
fun focusAfterProfileRemoval(keys: List<String>, guid: String): String? {
    val index = keys.indexOf(guid)
    if (index < 0) return null
    return keys.getOrNull(index + 1) ?: keys.getOrNull(index - 1)
}

@Composable
internal fun TvProfileGroup(
    group: GroupMapItem,
    mainViewModel: MainViewModel,
    uiState: MainUiState,
    scroll: TvProfileScrollState,
    dialogs: TvMainDialogActions,
    onAction: (MainAction) -> Unit,
    focusToRestore: TvMainFocusTarget?,
    onFocusRestored: (TvMainFocusTarget, Boolean) -> Unit,
    revealActiveProfile: Boolean,
    revealGeneration: Int,
    lastReveals: MutableMap<String, ProfileReveal>,
    onOpenDrawer: (TvMainFocusTarget.Profile) -> Unit,
    onBackToToolbar: () -> Unit,
    onUpFromFirstRow: (() -> Boolean)?,
) {
    // Keyed on the view model and group id, so the state flow is fetched once per group and not on
    // every recomposition.
    val groupStateFlow = remember(mainViewModel, group.id) {
        mainViewModel.serverGroupState(group.id)
    }
    val groupState by groupStateFlow.collectAsStateWithLifecycle()
    val rows = groupState.rows
    val doubleColumn = uiState.doubleColumnDisplay
    val profileActions = if (doubleColumn) gridProfileActions else singleColumnProfileActions
    // A new key list is built only when the rows list instance changes, which in turn resets the
    // focus targets built from it.
    val profileKeys = remember(rows) { rows.map { it.guid } }
    // The focus targets are rebuilt when the layout switches, because the grid and single-column
    // layouts use different action button sets.
    val profileFocusByGuid = key(doubleColumn) {
        rememberDpadFocusTargets(profileKeys) { ProfileRowFocus(profileActions) }
    }
    // Receives each row's focus order in display order and a lambda that scrolls the active grid
    // or list to a given index.
    val requestRowFocus = rememberLazyDpadFocus(profileKeys.map { profileFocusByGuid.getValue(it).order }) { index ->
        if (doubleColumn) scroll.grid.scrollToItem(index) else scroll.list.scrollToItem(index)
    }
    // Lets the long-running effect below and the row callbacks read the latest keys without
    // restarting when the keys change.
    val currentKeys by rememberUpdatedState(profileKeys)
    if (focusToRestore is TvMainFocusTarget.Profile || focusToRestore is TvMainFocusTarget.AfterRemoval) {
        val window = LocalWindowInfo.current
        val latestOnRestored by rememberUpdatedState(onFocusRestored)
        // Restarts whenever the target, the key list or the layout changes, so a restore cut short
        // by changed keys is attempted again.
        LaunchedEffect(focusToRestore, profileKeys, doubleColumn) {
            // Wait for window focus, one frame and the first profile page before moving focus.
            snapshotFlow { window.isWindowFocused }.first { it }
            withFrameNanos { }
            mainViewModel.awaitInitialProfilePage()
            val target = when (focusToRestore) {
                is TvMainFocusTarget.Profile -> focusToRestore
                is TvMainFocusTarget.AfterRemoval -> {
                    val origin = focusToRestore.origin
                    // Waits up to 2 seconds for the origin guid to leave the keys. On timeout
                    // withTimeoutOrNull yields null, so removed is false and focus returns to the
                    // origin row. If the row was removed and no neighbour was recorded, the target
                    // is null and the restore reports false.
                    val removed = withTimeoutOrNull(2_000) {
                        snapshotFlow { currentKeys.indexOf(origin.guid) }.first { it < 0 }
                        true
                    } == true
                    if (removed) {
                        focusToRestore.neighbor?.let { neighborGuid ->
                            TvMainFocusTarget.Profile(neighborGuid)
                        }
                    } else {
                        origin
                    }
                }
                else -> return@LaunchedEffect
            }
            // A null target gives -1, which leads to requester being null below.
            val targetIndex = target?.let { profileKeys.indexOf(it.guid) } ?: -1
            // The row exists but the keys have not caught up yet; the effect runs again with new keys.
            if (targetIndex < 0 && target != null && groupStateFlow.value.rows.any { it.guid == target.guid }) {
                return@LaunchedEffect
            }
            val targetFocus = target?.let { profileFocusByGuid[it.guid] }
            // A requested action is mapped to the button of the current layout. If that button is
            // missing, or no action was requested, the row itself is focused.
            val targetAction = target?.action?.let { profileReturnAction(it, doubleColumn) }
            val requester = targetAction?.let { targetFocus?.buttons?.get(it) } ?: targetFocus?.row
            // A direct focus request is tried first. If it fails, the row is scrolled into view
            // and the result of requestFocusWhenReady decides the outcome.
            val restored = when {
                requester == null -> false
                requester.requestFocus() -> true
                else -> {
                    scroll.reveal(targetIndex, doubleColumn)
                    requestFocusWhenReady(requester)
                }
            }
            // After a successful restore the reveal is recorded, so RevealSelectedProfile will not
            // scroll again for the same generation, guid and layout.
            if (restored) {
                uiState.selectedGuid?.let { guid ->
                    lastReveals[group.id] = ProfileReveal(revealGeneration, guid, doubleColumn)
                }
            }
            // Reports the original request, not the resolved target, together with whether focus
            // landed, including on failure.
            latestOnRestored(focusToRestore, restored)
        }
    } else if (revealActiveProfile) {
        RevealSelectedProfile(
            groupId = group.id,
            scroll = scroll,
            revealGeneration = revealGeneration,
            selectedGuid = uiState.selectedGuid,
            rows = rows,
            doubleColumn = doubleColumn,
            lastReveals = lastReveals,
        )
    }

    // Reordering depends on the group and the search query. A null reorderState turns off
    // long-press moving, the raised z-index and the drag wrapper.
    val canReorder = groupState.canReorder(group.id, uiState.searchQuery)
    val reorderState = if (canReorder) {
        // Runs as a move proceeds. Non-String keys are ignored, a negative position skips
        // scrolling, and focus then follows the moved row.
        rememberSyncedDpadReorderState(profileKeys) { key, position ->
            val guid = key as? String ?: return@rememberSyncedDpadReorderState
            if (position >= 0) {
                if (doubleColumn) scroll.grid.keepDpadReorderItemVisible(guid, position)
                else scroll.list.keepDpadReorderItemVisible(guid, position)
            }
            profileFocusByGuid[guid]?.row?.requestFocus()
        }
    } else null
    val layoutDirection = LocalLayoutDirection.current
    val rtl = layoutDirection == LayoutDirection.Rtl
    // The two-column target depends on layout direction, so it is remembered per rtl; the
    // single-column target is a plain function reference.
    val profileMoveTarget: (Int, DpadReorderDirection) -> Int = if (doubleColumn) {
        remember(rtl) {
            { index: Int, direction: DpadReorderDirection -> twoColumnDpadReorderTarget(index, direction, rtl) }
        }
    } else {
        remember { ::singleColumnDpadReorderTarget }
    }

    // Padding is 48dp at the start and end, 16dp at the top and 80dp at the bottom. The modifier
    // lambda raises the moving row to z-index 1 so it draws above its neighbours.
    TvProfileCollection(
        group,
        groupState,
        uiState,
        scroll,
        PaddingValues(48.dp, 16.dp, 48.dp, 80.dp),
        onAction,
        { guid ->
            if (reorderState?.isMoving(guid) == true) Modifier.zIndex(1f) else Modifier
        },
    ) { index, row, dragScope, isDragging ->
        fun targetAt(position: Int): ProfileRowFocus? =
            profileKeys.getOrNull(position)?.let { profileFocusByGuid[it] }

        // columns is the stride to the rows above and below. In the grid, index 5 has index 3
        // above it and index 7 below it.
        val columns = if (doubleColumn) 2 else 1
        // In the grid, even indices are the leading column; for example index 3 is in the trailing
        // column and index 4 is in the leading one.
        val isLeadingColumn = !doubleColumn || (index % 2) == 0
        // The destination is looked up in the flow's latest rows, not the captured list. A
        // destination outside those rows emits no MoveServer.
        val reorderItem = reorderState?.let { state ->
            DpadReorderItem(state, row.guid, index, rows.size, profileMoveTarget) { _, destination ->
                groupStateFlow.value.rows.getOrNull(destination)?.let { targetRow ->
                    onAction(MainAction.MoveServer(group.id, row.guid, targetRow.guid))
                }
            }
        }
        val rowContent: @Composable () -> Unit = {
            TvProfileRow(
                row = row,
                selected = row.guid == uiState.selectedGuid,
                current = profileFocusByGuid.getValue(row.guid),
                above = targetAt(index - columns),
                below = targetAt(index + columns),
                nextColumn = if (doubleColumn && isLeadingColumn) targetAt(index + 1)?.row else null,
                requestFocus = requestRowFocus,
                onPrevious = {
                    val previousColumn = if (!isLeadingColumn) {
                        // From the trailing column, moving back goes to the More button of the
                        // left neighbour. From the leading column, or when that button is missing,
                        // the drawer opens with this row as the return target.
                        targetAt(index - 1)?.buttons?.get(ProfileRowAction.More)
                    } else null
                    if (previousColumn != null) {
                        requestRowFocus(previousColumn)
                    } else {
                        onOpenDrawer(TvMainFocusTarget.Profile(row.guid))
                    }
                },
                onUpFromFirstRow = { onUpFromFirstRow?.invoke() ?: false },
                onBackToToolbar = onBackToToolbar,
                reorderItem = reorderItem,
                onSelect = { onAction(MainAction.SelectServer(row.guid)) },
                onAction = { action ->
                    val guidNeighbor = if (action == ProfileRowAction.Delete ||
                        action == ProfileRowAction.More
                    ) {
                        // The neighbour is computed before the dialog opens, while row.guid is
                        // still in the keys. After the deletion, focusAfterProfileRemoval would
                        // return null.
                        focusAfterProfileRemoval(currentKeys, row.guid)
                    } else null
                    dialogs.profileAction(action, row, guidNeighbor)
                },
            )
        }
        // Without a drag scope the row is drawn directly; otherwise it is wrapped so it can be
        // dragged and show its moving state.
        if (dragScope == null) {
            rowContent()
        } else {
            TvReorderableItem(
                dragScope,
                isDragging,
                reorderState?.isMoving(row.guid) == true,
                rowContent,
            )
        }
    }
}

@Composable
private fun RevealSelectedProfile(
    groupId: String,
    scroll: TvProfileScrollState,
    revealGeneration: Int,
    selectedGuid: String?,
    rows: List<ServerRowUiModel>,
    doubleColumn: Boolean,
    lastReveals: MutableMap<String, ProfileReveal>,
) {
    // Waits until the selected row is present, then scrolls it into view. Layout mode is
    // part of the key so switching between one and two columns reveals the profile again.
    val currentRows by rememberUpdatedState(rows)
    LaunchedEffect(scroll, revealGeneration, selectedGuid, doubleColumn) {
        val guid = selectedGuid ?: return@LaunchedEffect
        val reveal = ProfileReveal(revealGeneration, guid, doubleColumn)
        // Skips the scroll if this exact reveal is already recorded, including one written by a
        // successful focus restore.
        if (lastReveals[groupId] == reveal) return@LaunchedEffect
        // Suspends until the guid appears in the latest rows. If it never appears, the scroll
        // waits until a key change restarts the effect.
        val targetIndex = snapshotFlow {
            currentRows.indexOfFirst { it.guid == guid }
        }.first { it >= 0 }
        scroll.reveal(targetIndex, doubleColumn)
        lastReveals[groupId] = reveal
    }
}

@Composable
private fun TvProfileRow(
    row: ServerRowUiModel,
    selected: Boolean,
    current: ProfileRowFocus,
    above: ProfileRowFocus?,
    below: ProfileRowFocus?,
    nextColumn: FocusRequester?,
    requestFocus: (FocusRequester) -> Boolean,
    onPrevious: () -> Unit,
    onUpFromFirstRow: () -> Boolean,
    onBackToToolbar: () -> Unit,
    reorderItem: DpadReorderItem?,
    onSelect: () -> Unit,
    onAction: (ProfileRowAction) -> Unit,
) {
    // While this row is being moved, the focus outline, back navigation and selected emphasis are
    // turned off.
    val isMoving = reorderItem?.state?.isMoving(row.guid) == true
    val decoration = Modifier
        .dpadFocusOutline(current.row, showFocus = !isMoving)
        .dpadBackNavigation(!isMoving, onBackToToolbar)
    // Up goes to the row above or falls back to onUpFromFirstRow. Down goes to the row below, or
    // returns true at the last row, which keeps the key from moving focus elsewhere.
    val navigation = Modifier
        .dpadOrderedFocusNavigation(current.row, current.order, onPrevious)
        .dpadVerticalFocusNavigation(
            { above?.row?.let(requestFocus) ?: onUpFromFirstRow() },
            { below?.row?.let(requestFocus) ?: true },
        )
    // With reordering on, a long press starts a move and a short press still selects the profile.
    val click = if (reorderItem == null) {
        Modifier.dpadClickable(onSelect)
    } else {
        Modifier.dpadLongPressToMove(reorderItem, onSelect)
    }
    val interaction = navigation.then(click)
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        TvProfileRowLayout(
            row,
            selected,
            interaction,
            decoration,
            selected && !isMoving,
            {
                // Each button moves up and down to the same action in the neighbouring rows. Only
                // More gets a right move, and only when a next-column row exists.
                for ((action, focus) in current.buttons) {
                    val rightTarget = if (nextColumn != null && action == ProfileRowAction.More) nextColumn else null
                    val onRight: (() -> Unit)? = if (rightTarget != null) {
                        { requestFocus(rightTarget) }
                    } else null
                    val actionModifier = Modifier.dpadRowActionNavigation(
                        focus,
                        current.order,
                        above?.buttons?.get(action),
                        below?.buttons?.get(action),
                        requestFocus,
                        onRight,
                    )
                    TvIconButton(
                        painterResource(action.icon),
                        stringResource(action.label),
                        { onAction(action) },
                        actionModifier,
                        focus,
                        tooltipText = stringResource(action.description),
                    )
                }
            },
        ) {
            Spacer(modifier = Modifier.height(4.dp))
            // Shows the address, the type description and the test delay side by side.
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                TvProfileAddress(row)
                Spacer(modifier = Modifier.width(16.dp))
                TvProfileType(row.typeDescription)
                Spacer(modifier = Modifier.width(16.dp))
                TvProfileTestResult(row.testDelayMillis)
            }
        }
        // Divider drawn below every row, inset by 12dp on each side.
        AppDivider(
            Modifier.padding(
                horizontal = 12.dp,
                vertical = 2.dp,
            ),
        )
    }
}
