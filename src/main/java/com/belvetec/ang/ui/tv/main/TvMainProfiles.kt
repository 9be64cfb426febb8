/*
 * Compose pieces for the TV server-profile screen. TvProfileCollection lays out one group's rows
 * either as a single LazyColumn or as a two-column LazyVerticalGrid, depending on
 * uiState.doubleColumnDisplay. When the group allows it, each row is wrapped for drag reordering,
 * and a completed drag is reported as MainAction.MoveServer using the rows' guid keys. A pending
 * locate target for the group scrolls its row into view through TvProfileScrollState and is then
 * acknowledged with LocateHandled. The remaining composables draw a row's title, action slot,
 * details, selection bar, subscription badge and delay text.
 */
package com.belvetec.ang.ui.tv.main

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineBreak
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.belvetec.ang.R
import com.belvetec.ang.dto.GroupMapItem
import com.belvetec.ang.dto.LocateTarget
import com.belvetec.ang.ui.mobile.compose.colorConfigType
import com.belvetec.ang.ui.mobile.compose.colorFabActive
import com.belvetec.ang.ui.mobile.compose.colorPing
import com.belvetec.ang.ui.mobile.compose.colorPingRed
import com.belvetec.ang.ui.mobile.compose.verticalScrollbar
import com.belvetec.ang.ui.mobile.main.MainAction
import com.belvetec.ang.ui.mobile.main.MainUiState
import com.belvetec.ang.ui.mobile.main.component.ServerGroupUiState
import com.belvetec.ang.ui.mobile.main.component.ServerRowUiModel

import sh.calvin.reorderable.ReorderableCollectionItemScope
import sh.calvin.reorderable.ReorderableItem
import sh.calvin.reorderable.rememberReorderableLazyGridState
import sh.calvin.reorderable.rememberReorderableLazyListState

/**
 * Share, Edit and Delete are offered per row in single-column mode, while the grid offers only
 * More (see profileReturnAction).
 */
val singleColumnProfileActions: List<ProfileRowAction> =
    listOf(ProfileRowAction.Share, ProfileRowAction.Edit, ProfileRowAction.Delete)

val gridProfileActions: List<ProfileRowAction> = listOf(ProfileRowAction.More)

@Composable
fun rememberTvProfileScrollState(): TvProfileScrollState {
    val list = rememberLazyListState()
    val grid = rememberLazyGridState()
    // Both the list and grid states are created on every composition, whichever layout is shown,
    // and the wrapper is rebuilt only if either state instance changes.
    return remember(list, grid) { TvProfileScrollState(list, grid) }
}

/**
 * Fills the available space and passes contentPadding unchanged to content, aligned top-start; the
 * other parameters are not read here.
 */
@Composable
fun TvProfileGroupLayout(
    group: GroupMapItem,
    contentPadding: PaddingValues,
    onAction: (MainAction) -> Unit,
    headerModifier: Modifier,
    actionButton: @Composable (icon: Int, label: String, selected: Boolean, onClick: () -> Unit) -> Unit,
    content: @Composable (PaddingValues) -> Unit
) {
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart
    ) {
        content(contentPadding)
    }
}

@Composable
fun TvProfileCollection(
    group: GroupMapItem,
    groupState: ServerGroupUiState,
    uiState: MainUiState,
    scroll: TvProfileScrollState,
    contentPadding: PaddingValues,
    onAction: (MainAction) -> Unit,
    itemModifier: (String) -> Modifier,
    item: @Composable (
        index: Int,
        row: ServerRowUiModel,
        reorderScope: ReorderableCollectionItemScope?,
        isDragging: Boolean
    ) -> Unit
) {
    val rows = groupState.rows
    // Drag reordering is decided per group and per current search query; when it is false, the
    // reorderable state below is null and rows render in plain Boxes.
    val canReorder = groupState.canReorder(group.id, uiState.searchQuery)
    val doubleColumn = uiState.doubleColumnDisplay
    // A locate target is honoured only when it belongs to this group, so targets for other groups
    // leave this collection untouched.
    val locateTarget = uiState.locateTarget?.takeIf { it.groupId == group.id }
    // The lambda captures the current layout mode, so scroll.reveal is told whether the index
    // refers to a grid cell or a list item.
    val reveal: suspend (Int) -> Unit = { index -> scroll.reveal(index, doubleColumn) }
    LocateTargetEffect(locateTarget, rows, doubleColumn, onAction, reveal)

    if (doubleColumn) {
        val reorderableState =
            if (canReorder) {
                // from.key and to.key are the rows' guid strings, because the grid items are keyed
                // by guid below.
                rememberReorderableLazyGridState(scroll.grid) { from, to ->
                    tvProfileCollectionMove(onAction, group, from.key, to.key)
                }
            } else {
                null
            }
        LazyVerticalGrid(
            columns = GridCells.Fixed(2),
            modifier = Modifier
                .fillMaxSize()
                .verticalScrollbar(scroll.grid),
            state = scroll.grid,
            contentPadding = contentPadding
        ) {
            // Keying by guid keeps item state attached to a row across reorders, and it supplies
            // the keys the move callback needs; lazy layouts require these keys to be unique, so
            // each guid may appear only once in rows.
            itemsIndexed(rows, key = { _, row -> row.guid }) { index, row: ServerRowUiModel ->
                if (reorderableState != null) {
                    // The ReorderableItem scope is passed to item as its receiver, so the row
                    // content can attach its own drag handle, and isDragging reflects the live
                    // drag.
                    ReorderableItem(
                        state = reorderableState,
                        key = row.guid,
                        modifier = itemModifier(row.guid)
                    ) { isDragging ->
                        item(index, row, this, isDragging)
                    }
                } else {
                    // The non-reorderable path applies the same itemModifier but gives item a null
                    // scope and isDragging false.
                    Box(modifier = itemModifier(row.guid)) {
                        item(index, row, null, false)
                    }
                }
            }
        }
    } else {
        val reorderableState =
            if (canReorder) {
                // Same as the grid branch, but bound to the list state, so reordering in one mode
                // never moves items in the other.
                rememberReorderableLazyListState(scroll.list) { from, to ->
                    tvProfileCollectionMove(onAction, group, from.key, to.key)
                }
            } else {
                null
            }
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .verticalScrollbar(scroll.list),
            state = scroll.list,
            contentPadding = contentPadding
        ) {
            itemsIndexed(rows, key = { _, row -> row.guid }) { index, row: ServerRowUiModel ->
                if (reorderableState != null) {
                    ReorderableItem(
                        state = reorderableState,
                        key = row.guid,
                        modifier = itemModifier(row.guid)
                    ) { isDragging ->
                        item(index, row, this, isDragging)
                    }
                } else {
                    Box(modifier = itemModifier(row.guid)) {
                        item(index, row, null, false)
                    }
                }
            }
        }
    }
}

private fun tvProfileCollectionMove(
    onAction: (MainAction) -> Unit,
    group: GroupMapItem,
    from: Any?,
    to: Any?
) {
    // The move is dispatched only when both keys are Strings; any other key type drops the move
    // silently.
    if (from is String && to is String) {
        onAction(MainAction.MoveServer(group.id, from, to))
    }
}

@Composable
private fun LocateTargetEffect(
    target: LocateTarget?,
    rows: List<ServerRowUiModel>,
    doubleColumn: Boolean,
    onAction: (MainAction) -> Unit,
    reveal: suspend (Int) -> Unit,
) {
    // Returning before LaunchedEffect removes the effect from composition, which cancels any
    // reveal still running from an earlier target.
    if (target == null) return
    // The effect restarts whenever the target, the rows or the layout mode change. A target whose
    // row is not present yet is therefore retried once the rows update.
    LaunchedEffect(target, rows, doubleColumn) {
        val index = rows.indexOfFirst { it.guid == target.serverGuid }
        // When the guid is not in rows, nothing is acknowledged and the target stays pending.
        if (index < 0) return@LaunchedEffect
        reveal(index)
        // The acknowledgement follows the scroll. If the keys change mid-reveal, the coroutine is
        // cancelled and LocateHandled is never sent for that run. For example, a target guid at
        // index 5 gives reveal(5) and then LocateHandled.
        onAction(MainAction.LocateHandled(target))
    }
}

fun profileReturnAction(
    action: ProfileRowAction,
    doubleColumn: Boolean,
): ProfileRowAction =
    when {
        // In two-column mode every action collapses to More. Otherwise More becomes Edit, and
        // Share, Edit or Delete pass through unchanged.
        doubleColumn -> ProfileRowAction.More
        action == ProfileRowAction.More -> ProfileRowAction.Edit
        else -> action
    }

@Composable
fun TvProfileRowLayout(
    model: ServerRowUiModel,
    selected: Boolean,
    interaction: Modifier,
    decoration: Modifier,
    showSelectionMarker: Boolean,
    actions: @Composable RowScope.() -> Unit,
    details: @Composable () -> Unit
) {
    val layoutDirection = LocalLayoutDirection.current
    // Accessibility state is set only for the selected row; unselected rows get no state
    // description.
    val stateDescription = if (selected) stringResource(R.string.acc_selected_server) else null
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .semantics(mergeDescendants = false) {
                if (stateDescription != null) this.stateDescription = stateDescription
            }
            .then(decoration)
            .drawBehind {
                // The marker is a bar 4dp wide, inset 6dp from the start edge and 10dp from the
                // top and bottom. In RTL it is mirrored from the right edge. For example, at
                // density 1 with a 300px row, left = 300 - 6 - 4 = 290.
                if (showSelectionMarker) {
                    val width = 4.dp.toPx()
                    val verticalInset = 10.dp.toPx()
                    val startInset = 6.dp.toPx()
                    val left = if (layoutDirection == LayoutDirection.Rtl) {
                        size.width - startInset - width
                    } else {
                        startInset
                    }
                    drawRect(
                        color = colorFabActive,
                        topLeft = Offset(left, verticalInset),
                        size = Size(width, (size.height - verticalInset * 2).coerceAtLeast(0f))
                    )
                }
            }
            .then(interaction),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // The 10dp spacer equals the marker's 6dp inset plus its 4dp width, so the bar never
        // overlaps the text column.
        Spacer(modifier = Modifier.width(10.dp))
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(start = 8.dp, top = 8.dp, end = 12.dp, bottom = 8.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The title takes all width left after the actions slot and wraps to at most two
                // lines with paragraph-style breaking before ellipsizing.
                Text(
                    text = model.remarks,
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.bodyLarge.copy(
                        lineBreak = LineBreak.Paragraph,
                    ),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2
                )
                actions()
            }
            details()
        }
    }
}

@Composable
fun RowScope.TvProfileAddress(model: ServerRowUiModel) {
    // The badge draws nothing for blank text, and the spacer uses the same blank check, so rows
    // without a badge have no leading gap.
    SubscriptionBadge(model.subscriptionBadge)
    if (model.subscriptionBadge.isNotBlank()) Spacer(modifier = Modifier.width(8.dp))
    // The statistics line takes the remaining width and is cut to one ellipsized line.
    Text(
        text = model.statistics,
        modifier = Modifier.weight(1f),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
        style = MaterialTheme.typography.bodyMedium
    )
}

@Composable
fun TvProfileType(type: String) {
    Text(
        text = type,
        color = colorConfigType,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
        style = MaterialTheme.typography.bodySmall
    )
}

@Composable
private fun SubscriptionBadge(text: String) {
    // Blank or whitespace-only text produces no badge at all, not an empty circle.
    if (text.isBlank()) return
    // The badge is a 24dp circle tinted with the primary colour at 20% alpha, with the text
    // uppercased in bold 11sp.
    Box(
        modifier = Modifier
            .size(24.dp)
            .clip(CircleShape)
            .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.2f)),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = text.uppercase(),
            color = MaterialTheme.colorScheme.primary,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

@Composable
fun TvProfileTestResult(delayMillis: Long) {
    // A delay of exactly 0 renders as empty text, while any other value, including negative ones,
    // is formatted through the string resource.
    val delayText = if (delayMillis == 0L) {
        ""
    } else {
        stringResource(R.string.server_test_delay_value, delayMillis)
    }
    Text(
        text = delayText,
        color = if (delayMillis < 0) colorPingRed else colorPing,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
        style = MaterialTheme.typography.bodySmall
    )
}
