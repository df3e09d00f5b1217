/*
 * Shows one server group as a pager page. GroupPagerPage collects the group's rows from
 * MainViewModel, drops loopback rows for some subscription groups, and hands the result to
 * ServerListPage, which draws either a two-column grid or a single list. Scroll states live in
 * caller-owned maps keyed by group id, so a page comes back at its last position. An optional
 * usage card floats over the list, and its measured height is added to the list's top padding.
 * LocateTargetEffect scrolls to a requested server and then reports it handled, and
 * navigateToPageOptimized moves a pager to another page.
 */
package com.valnebex.app.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.style.LineBreak
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.dp
import com.valnebex.app.R
import com.valnebex.app.dto.LocateTarget
import com.valnebex.app.ui.compose.ItemDivider
import com.valnebex.app.ui.compose.colorConfigType
import com.valnebex.app.ui.compose.colorPing
import com.valnebex.app.ui.compose.colorPingRed
import com.valnebex.app.ui.compose.verticalScrollbar
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import sh.calvin.reorderable.ReorderableItem
import sh.calvin.reorderable.rememberReorderableLazyGridState
import sh.calvin.reorderable.rememberReorderableLazyListState
import kotlin.math.abs

/**
 * Page for a single group: it derives the rows to show, the padding and the reorder rules, then
 * lays the list and an optional usage card in one Box so the card overlaps the list's top.
 */
@Composable
fun GroupPagerPage(
    groupId: String,
    mainViewModel: MainViewModel,
    selectedGuid: String?,
    locateTarget: LocateTarget?,
    doubleColumnDisplay: Boolean,
    searchQuery: String,
    lazyListStates: MutableMap<String, LazyListState>,
    lazyGridStates: MutableMap<String, LazyGridState>,
    onSelectServer: (String) -> Unit,
    onEditServer: (String, com.valnebex.app.dto.entities.ProfileItem) -> Unit,
    onShareServer: (String, com.valnebex.app.dto.entities.ProfileItem) -> Unit,
    onMoreServer: (String, com.valnebex.app.dto.entities.ProfileItem) -> Unit,
    onRemoveServer: (guid: String, remarks: String) -> Unit,
    usageInfo: com.valnebex.app.dto.entities.SubscriptionUsageInfo?,
    groupTitle: String,
    onOpenLink: (String) -> Unit,
    contentPadding: PaddingValues,
) {
    // Keyed on groupId, so the state flow is fetched again only when the page shows a different
    // group, not on every recomposition.
    val groupState by remember(groupId) {
        mainViewModel.serverGroupState(groupId)
    }.collectAsStateWithLifecycle()
    val rows = groupState.rows
    // Reordering needs a real group and no active search. Drag indices are positions in the shown
    // list; they are turned into positions in the group's rows before moveServer gets them.
    val canReorder = groupId.isNotEmpty() && searchQuery.isEmpty()
    // Wrapping the five callbacks in one remembered object gives every row the same instance until
    // one of the callbacks changes.
    val actions = remember(onSelectServer, onEditServer, onShareServer, onMoreServer, onRemoveServer) {
        ServerRowActions(
            select = onSelectServer,
            edit = onEditServer,
            share = onShareServer,
            more = onMoreServer,
            remove = onRemoveServer,
        )
    }

    // True only when PasarguardManager reports a login and the group either has its sub guid as id
    // or has a title containing one of four fixed markers.
    val isPasarguardSub = com.valnebex.app.pasarguard.PasarguardManager.isLoggedIn() &&
        (
            groupId == com.valnebex.app.pasarguard.PasarguardManager.getSubGuid() ||
                groupTitle.contains("\u0641\u0646\u062c\u0627\u0646 \u0648\u06cc\u200c\u067e\u06cc\u200c\u0627\u0646") ||
                groupTitle.contains("FenjanVPN") ||
                groupTitle.contains("\u0631\u0647\u0627 \u06af\u06cc\u06af\u0627") ||
                groupTitle.contains("ValneBex")
        )
    // A matching group never gets the usage card, even when usageInfo is present.
    val shouldShowUsageCard = usageInfo != null && !isPasarguardSub

    // Hide entries that point at loopback or unspecified addresses.
    val displayRows = remember(rows, isPasarguardSub) {
        if (isPasarguardSub) {
            rows.filter { row ->
                val server = row.profile.server?.trim().orEmpty()
                !(
                    server == "127.0.0.1" ||
                        server == "0.0.0.0" ||
                        server.startsWith("127.0.0.")
                    )
            }
        } else {
            // Other groups show rows unchanged, so a shown position equals its position in rows.
            rows
        }
    }

    // Starts at 0, so on the first frame the list has no extra top padding; it grows once
    // onSizeChanged reports the card's height.
    val infoHeightPx = remember { mutableIntStateOf(0) }
    val density = androidx.compose.ui.platform.LocalDensity.current
    val layoutDirection = androidx.compose.ui.platform.LocalLayoutDirection.current
    val listContentPadding = if (shouldShowUsageCard) {
        // The card's pixel height is converted to dp and added to the top inset. For example a
        // 16.dp inset and a 240px card at density 2 give 16 + 120 = 136.dp.
        val topPadding = contentPadding.calculateTopPadding() + with(density) { infoHeightPx.intValue.toDp() }
        androidx.compose.foundation.layout.PaddingValues(
            start = contentPadding.calculateStartPadding(layoutDirection),
            top = topPadding,
            end = contentPadding.calculateEndPadding(layoutDirection),
            bottom = contentPadding.calculateBottomPadding()
        )
    } else {
        contentPadding
    }

    androidx.compose.foundation.layout.Box(modifier = androidx.compose.ui.Modifier.fillMaxSize()) {
        ServerListPage(
            rows = displayRows,
            selectedGuid = selectedGuid,
            locateTarget = locateTarget?.takeIf { it.groupId == groupId },
            canReorder = canReorder,
            doubleColumnDisplay = doubleColumnDisplay,
            groupId = groupId,
            lazyListStates = lazyListStates,
            lazyGridStates = lazyGridStates,
            actions = actions,
            onLocateHandled = remember(mainViewModel) { { mainViewModel.onAction(MainAction.LocateHandled) } },
            onMoveServer = remember(mainViewModel, groupId, rows, displayRows) {
                { from: Int, to: Int -> mainViewModel.moveServer(groupId, rows.indexOf(displayRows[from]), rows.indexOf(displayRows[to])) }
            },
            contentPadding = listContentPadding,
        )

        // Drawn after the list, so within the Box the card sits on top of the first rows.
        if (shouldShowUsageCard) {
            SubscriptionInfoCard(
                usageInfo = usageInfo,
                groupTitle = groupTitle,
                onOpenLink = onOpenLink,
                onSync = remember(mainViewModel, groupId) { { mainViewModel.onAction(MainAction.UpdateGroupSubscription(groupId)) } },
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .onSizeChanged { intSize ->
                        infoHeightPx.intValue = intSize.height
                    }
            )
        }
    }
}

/**
 * Chooses the layout: a two-column grid or a single list. It wires the same reorder, locate and
 * row actions into either one.
 */
@Composable
private fun ServerListPage(
    rows: List<ServerRowUiModel>,
    selectedGuid: String?,
    locateTarget: LocateTarget?,
    canReorder: Boolean,
    doubleColumnDisplay: Boolean,
    groupId: String,
    lazyListStates: MutableMap<String, LazyListState>,
    lazyGridStates: MutableMap<String, LazyGridState>,
    actions: ServerRowActions,
    onLocateHandled: () -> Unit,
    onMoveServer: (Int, Int) -> Unit,
    contentPadding: PaddingValues,
) {
    if (doubleColumnDisplay) {
        // The state is looked up in lazyGridStates by groupId and created on first use, so it
        // outlives this composable while the caller keeps the map.
        val gridState = remember(groupId) {
            lazyGridStates.getOrPut(groupId) { LazyGridState() }
        }
        // Null when reordering is off, and then items are drawn without a drag handle.
        val reorderableGridState = if (canReorder) {
            rememberReorderableLazyGridState(gridState) { from, to ->
                onMoveServer(from.index, to.index)
            }
        } else {
            null
        }

        LocateTargetEffect(locateTarget, rows, gridState, onLocateHandled)

        // The same gridState drives both the grid and its scrollbar, so they stay in step.
        LazyVerticalGrid(
            modifier = Modifier
                .fillMaxSize()
                .verticalScrollbar(gridState),
            state = gridState,
            columns = GridCells.Fixed(2),
            contentPadding = contentPadding,
        ) {
            // Items are keyed by guid, which ReorderableItem also uses. Compose lazy layouts
            // require each key to be unique within the list.
            itemsIndexed(rows, key = { _, item -> item.guid }) { index, item ->
                if (reorderableGridState != null) {
                    ReorderableItem(reorderableGridState, key = item.guid) {
                        // The long-press handle covers the whole cell, so a long press anywhere on
                        // it starts a drag, while a tap still selects.
                        androidx.compose.foundation.layout.Box(Modifier.longPressDraggableHandle()) { ServerItemColumn(item, selectedGuid == item.guid, doubleColumnDisplay, actions) }
                    }
                } else {
                    // Grid cells use ServerItemColumn, which adds a divider under each item.
                    ServerItemColumn(item, selectedGuid == item.guid, doubleColumnDisplay, actions)
                }
            }
        }
    } else {
        // Same per-group lookup as the grid, but in lazyListStates, so switching display mode uses
        // a separate saved position.
        val listState = remember(groupId) {
            lazyListStates.getOrPut(groupId) { LazyListState() }
        }
        val reorderableState = if (canReorder) {
            rememberReorderableLazyListState(listState) { from, to ->
                onMoveServer(from.index, to.index)
            }
        } else {
            null
        }

        LocateTargetEffect(locateTarget, rows, listState, onLocateHandled)

        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .verticalScrollbar(listState),
            state = listState,
            contentPadding = contentPadding,
        ) {
            // The index is unused here, because list rows need no column information.
            itemsIndexed(rows, key = { _, item -> item.guid }) { _, item ->
                if (reorderableState != null) {
                    ReorderableItem(reorderableState, key = item.guid) {
                        androidx.compose.foundation.layout.Box(Modifier.longPressDraggableHandle()) { ServerItemRow(item, selectedGuid == item.guid, actions) }
                    }
                } else {
                    // List rows always show the full set of share, edit and remove buttons, since
                    // ServerItemRow passes false for doubleColumnDisplay.
                    ServerItemRow(item, selectedGuid == item.guid, actions)
                }
            }
        }
    }
}

/**
 * List version: it scrolls to the row whose guid matches the target and then reports the target
 * handled.
 */
@Composable
private fun LocateTargetEffect(
    locateTarget: LocateTarget?,
    rows: List<ServerRowUiModel>,
    lazyListState: LazyListState,
    onLocateHandled: () -> Unit,
) {
    // With no target, no effect is launched at all.
    locateTarget ?: return
    // Keyed on rows too, so if the target is not loaded yet the effect runs again when rows
    // change.
    LaunchedEffect(locateTarget, rows) {
        val targetIndex = rows.indexOfFirst { it.guid == locateTarget.serverGuid }
        // A missing guid returns without calling onLocateHandled, so the target stays pending
        // until a later rows value contains it.
        if (targetIndex < 0) return@LaunchedEffect
        // A negative offset places the item about a third of the way down the viewport. For
        // example a 1200px viewport gives -400.
        val offset = -(lazyListState.layoutInfo.viewportSize.height / 3)
        lazyListState.scrollToItem(targetIndex, scrollOffset = offset)
        // Called only after the scroll ends, so the target is cleared only once it has been shown.
        onLocateHandled()
    }
}

/**
 * Grid version of the same effect. The target index is an item index, and the grid places that
 * item in its row of two cells.
 */
@Composable
private fun LocateTargetEffect(
    locateTarget: LocateTarget?,
    rows: List<ServerRowUiModel>,
    lazyGridState: LazyGridState,
    onLocateHandled: () -> Unit,
) {
    locateTarget ?: return
    LaunchedEffect(locateTarget, rows) {
        val targetIndex = rows.indexOfFirst { it.guid == locateTarget.serverGuid }
        if (targetIndex < 0) return@LaunchedEffect
        val offset = -(lazyGridState.layoutInfo.viewportSize.height / 3)
        lazyGridState.scrollToItem(targetIndex, scrollOffset = offset)
        onLocateHandled()
    }
}

/**
 * Single-list entry, drawn with doubleColumnDisplay off and no divider.
 */
@Composable
private fun ServerItemRow(
    row: ServerRowUiModel,
    isSelected: Boolean,
    actions: ServerRowActions,
) {
    ServerListItem(row, isSelected, false, actions)
}

/**
 * Grid entry: the item is followed by a divider.
 */
@Composable
private fun ServerItemColumn(
    row: ServerRowUiModel,
    isSelected: Boolean,
    doubleColumnDisplay: Boolean,
    actions: ServerRowActions,
) {
    Column {
        ServerListItem(row, isSelected, doubleColumnDisplay, actions)
        ItemDivider()
    }
}

/**
 * Draws one server entry with a selection marker, the name, the action buttons, a badge,
 * statistics, the type and the delay.
 */
@Composable
private fun ServerListItem(
    row: ServerRowUiModel,
    isSelected: Boolean,
    doubleColumnDisplay: Boolean,
    actions: ServerRowActions,
) {
    // A delay of 0 shows nothing. Any other value is formatted through the string resource, and a
    // negative one is colored red further down.
    val delayText = if (row.testDelayMillis == 0L) "" else stringResource(R.string.server_test_delay_value, row.testDelayMillis)
    // Accessibility gets a selected state only for the chosen row; other rows set no state
    // description.
    val selectedStateDesc = if (isSelected) stringResource(R.string.acc_selected_server) else null

    // IntrinsicSize.Min fixes the row height to its content, which lets the marker's fillMaxHeight
    // match the text block.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(IntrinsicSize.Min)
            .semantics { if (selectedStateDesc != null) stateDescription = selectedStateDesc }
            .clickable { actions.select(row.guid) },
    ) {
        // The 10.dp strip is reserved on every row, so selecting one does not shift its content. A
        // selected row shows a 4.dp bar after a 6.dp gap, inset 10.dp from the top and bottom.
        Box(modifier = Modifier.width(10.dp).fillMaxHeight()) {
            if (isSelected) {
                Row {
                    Spacer(modifier = Modifier.width(6.dp))
                    Box(
                        modifier = Modifier
                            .width(4.dp)
                            .fillMaxHeight()
                            .padding(horizontal = 0.dp, vertical = 10.dp)
                            .background(MaterialTheme.colorScheme.primary)
                    )
                }
            }
        }
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(start = 8.dp, top = 8.dp, end = 12.dp, bottom = 8.dp)
        ) {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = row.remarks,
                    modifier = Modifier.weight(1f),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                    style = MaterialTheme.typography.bodyLarge.copy(
                        lineBreak = LineBreak.Paragraph,
                    ),
                )
                // The grid has room for only one button, so it shows "more"; the list shows share,
                // edit and remove directly.
                if (doubleColumnDisplay) {
                    // Each click lambda is remembered per row and actions, so it keeps its
                    // identity until the row model changes.
                    val moreCallback = remember(row, actions) { { actions.more(row.guid, row.profile) } }
                    IconButton(onClick = moreCallback, modifier = Modifier.size(36.dp)) {
                        Icon(painterResource(R.drawable.ic_more_24dp), contentDescription = null)
                    }
                } else {
                    val shareCallback = remember(row, actions) { { actions.share(row.guid, row.profile) } }
                    IconButton(onClick = shareCallback, modifier = Modifier.size(36.dp)) {
                        Icon(painterResource(R.drawable.ic_share_24dp), contentDescription = null)
                    }
                    val editCallback = remember(row, actions) { { actions.edit(row.guid, row.profile) } }
                    IconButton(onClick = editCallback, modifier = Modifier.size(36.dp)) {
                        Icon(painterResource(R.drawable.ic_edit_24dp), contentDescription = null)
                    }
                    // Removal gets the remarks instead of the profile, matching the remove
                    // callback's signature.
                    val removeCallback = remember(row, actions) { { actions.remove(row.guid, row.remarks) } }
                    IconButton(onClick = removeCallback, modifier = Modifier.size(36.dp)) {
                        Icon(painterResource(R.drawable.ic_delete_24dp), contentDescription = null)
                    }
                }
            }
            Spacer(modifier = Modifier.height(6.dp))
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // The badge circle is shown only for a non-blank badge, and its text is
                // uppercased.
                if (row.subscriptionBadge.isNotBlank()) {
                    Box(
                        modifier = Modifier
                            .size(24.dp)
                            .clip(androidx.compose.foundation.shape.CircleShape)
                            .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.2f)),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            text = row.subscriptionBadge.uppercase(),
                            color = MaterialTheme.colorScheme.primary,
                            fontSize = 11.sp,
                            fontWeight = androidx.compose.ui.text.font.FontWeight.Bold
                        )
                    }
                }
                // Statistics take the remaining width and are cut with an ellipsis on a single
                // line.
                Text(
                    modifier = Modifier.weight(1f),
                    text = row.statistics,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            Spacer(modifier = Modifier.height(6.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                Text(
                    text = row.typeDescription,
                    modifier = Modifier.weight(1f),
                    color = colorConfigType,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = MaterialTheme.typography.bodySmall,
                )
                Spacer(modifier = Modifier.width(8.dp))
                // Negative delays use colorPingRed and positive ones colorPing; a zero delay shows
                // empty text.
                Text(
                    text = delayText,
                    color = if (row.testDelayMillis < 0L) colorPingRed else colorPing,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

/**
 * Moves a pager to a page. It animates only for a step to a neighboring page and jumps for
 * anything farther.
 */
suspend fun androidx.compose.foundation.pager.PagerState.navigateToPageOptimized(
    targetPage: Int,
    animateAdjacentPage: Boolean = true
) {
    val count = pageCount
    // With no pages there is nothing to move to, and the clamp below would have an empty range.
    if (count <= 0) return

    // Out-of-range targets are clamped. For example 5 pages with target 7 go to page 4.
    val safeTarget = targetPage.coerceIn(0, count - 1)
    // settledPage is used, so during a swipe the last settled page counts as the current one.
    val currentPage = settledPage.coerceIn(0, count - 1)
    if (safeTarget == currentPage) return

    // For example settled on 2, a target of 3 animates, while a target of 4, or 3 with
    // animateAdjacentPage false, jumps without animation.
    if (abs(safeTarget - currentPage) == 1 && animateAdjacentPage) {
        animateScrollToPage(safeTarget)
    } else {
        scrollToPage(safeTarget)
    }
}
