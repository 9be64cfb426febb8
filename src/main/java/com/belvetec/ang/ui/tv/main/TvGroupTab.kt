/*
 * Shows a horizontal bar of server-group tabs for TV, each labelled with its group name and its
 * server count, with D-pad navigation between tabs. TvGroupTabBar lays the groups out in a LazyRow
 * and gives each tab the FocusRequester at the same index. It routes Up, Left and Right key-downs
 * to callbacks from the caller. TvGroupTabItem draws one tab with a bottom underline whose color
 * marks the selected tab. The caller owns the selected index, the list state and the focus
 * requesters, and tabFocusRequesters must have at least one entry per group, because each tab
 * indexes it directly.
 */
package com.belvetec.ang.ui.tv.main

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.belvetec.ang.R
import com.belvetec.ang.dto.GroupMapItem
import com.belvetec.ang.vm.MainViewModel

@Composable
fun TvGroupTabBar(
    groups: List<GroupMapItem>,
    mainViewModel: MainViewModel,
    selectedIndex: Int,
    listState: LazyListState,
    tabFocusRequesters: List<FocusRequester>,
    requestFocus: (FocusRequester) -> Boolean,
    onOpenDrawer: (String) -> Unit,
    onMoveUp: () -> Boolean,
    onSelectGroup: (String) -> Unit
) {
    // Scroll the selected tab into view only when it is not already visible
    LaunchedEffect(selectedIndex) {
        // Layout info is read once, when the effect starts, so it reflects the last completed
        // layout pass.
        val visibleItems = listState.layoutInfo.visibleItemsInfo
        val isVisible = visibleItems.any { it.index == selectedIndex }
        if (!isVisible) {
            // Runs only when the selected tab is off-screen, so a visible tab never triggers a
            // scroll.
            listState.animateScrollToItem(selectedIndex)
        }
    }
    LazyRow(
        state = listState,
        modifier = Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surface.copy(alpha = 0.95f)),
        contentPadding = PaddingValues(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Group ids serve as LazyRow keys and must be unique, or the lazy list rejects the
        // duplicate key.
        itemsIndexed(groups, key = { _, group -> group.id }) { index, group ->
            // Each tab counts its own group's listed servers, not the selected group's.
            val groupState by remember(mainViewModel, group.id) {
                // Keying remember on the view model and the group id keeps the same state source
                // across recompositions and replaces it only when either one changes.
                mainViewModel.serverGroupState(group.id)
            }.collectAsState()
            TvGroupTabItem(
                group = group,
                count = groupState.servers.size,
                selected = index == selectedIndex,
                modifier = Modifier
                    .focusRequester(tabFocusRequesters[index])
                    .onPreviewKeyEvent { event ->
                        if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                        // Returning true consumes the key press, and false leaves it to the
                        // default focus handling.
                        when (event.key) {
                            Key.DirectionUp -> onMoveUp()
                            // The leftmost tab opens the drawer for its own group instead of
                            // moving focus, and always consumes the press.
                            Key.DirectionLeft -> if (index == 0) {
                                onOpenDrawer(group.id)
                                true
                            } else {
                                // The press is consumed only if the focus request succeeds.
                                requestFocus(tabFocusRequesters[index - 1])
                            }
                            // On the last tab getOrNull yields null, so the press falls through
                            // unconsumed.
                            Key.DirectionRight -> tabFocusRequesters.getOrNull(index + 1)?.let(requestFocus) ?: false
                            else -> false
                        }
                    },
                onClick = { onSelectGroup(group.id) }
            )
        }
    }
}

@Composable
private fun TvGroupTabItem(
    group: GroupMapItem,
    count: Int,
    selected: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // An empty id marks the all-configs tab, which shows the localized label with no count. A
    // group with remarks "Work" and 3 servers reads "Work (3)".
    val title = if (group.id.isEmpty()) stringResource(R.string.filter_config_all) else "${group.remarks} ($count)"
    val lineColor = if (selected) MaterialTheme.colorScheme.secondary else MaterialTheme.colorScheme.outlineVariant
    // propagateMinConstraints hands the 56dp minimum width down to the Tab, so a short title still
    // gives a tab at least that wide.
    Box(
        contentAlignment = Alignment.TopStart,
        propagateMinConstraints = true,
        modifier = Modifier
            .widthIn(min = 56.dp)
            .drawWithContent {
                // Content is drawn first, so the underline is painted on top of the tab.
                drawContent()
                // Underline indicator along the bottom edge
                val strokeWidth = 3.dp.toPx()
                // At a density of 2, the 3dp stroke is 6px, so on a 96px-tall tab the bar spans y
                // 90 to 96 across the full width.
                drawRoundRect(
                    color = lineColor,
                    topLeft = Offset(x = 0f, y = size.height - strokeWidth),
                    size = Size(size.width, strokeWidth),
                    cornerRadius = CornerRadius(strokeWidth)
                )
            }
    ) {
        Tab(
            selected = selected,
            onClick = onClick,
            text = {
                Text(
                    text = title,
                    maxLines = 1,
                    softWrap = false,
                    overflow = TextOverflow.Ellipsis,
                )
            },
            modifier = modifier.heightIn(min = 48.dp)
        )
    }
}
