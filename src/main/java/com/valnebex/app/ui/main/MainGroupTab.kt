/*
 * Draws a pill-shaped, horizontally scrollable bar of group tabs, each showing a group's remarks
 * and, when non-zero, a badge with its server count. GroupTabBar works out the width left inside
 * the bar's padding and passes it to a custom layout that picks each tab's width. Each tab
 * collects its own server-list flow from MainViewModel, requested once per group id. The caller
 * owns the selection: the index is clamped before comparison, clicks report the tab index through
 * onTabClick, and the selected tab scrolls itself into view once its size is known.
 */
package com.valnebex.app.ui.main

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.IntrinsicMeasurable
import androidx.compose.ui.layout.IntrinsicMeasureScope
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.valnebex.app.dto.GroupMapItem
import com.valnebex.app.dto.entities.ServersCache

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow

private val TAB_BAR_PADDING = 3.dp
private val TAB_SPACING = 2.dp
/**
 * Used both as the height for intrinsic width queries and as the fixed height of every tab.
 */
private val TAB_HEIGHT = 30.dp
/**
 * Extra space kept on each side of the selected tab when it is scrolled into view.
 */
private val SELECTED_TAB_MARGIN = 12.dp

@Composable
fun GroupTabBar(
    groups: List<GroupMapItem>,
    selectedTabIndex: Int,
    mainViewModel: MainViewModel,
    onTabClick: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    // When the list is empty, lastIndex is -1, so maxOf keeps the range at 0..0 and coerceIn gets
    // a valid range. For example, index 7 with 3 groups becomes 2, and -1 becomes 0.
    val safeIndex = selectedTabIndex.coerceIn(0, maxOf(groups.lastIndex, 0))
    val materialColors = MaterialTheme.colorScheme
    // Dark mode is judged from the surface colour's luminance. In dark mode the bar uses a raised
    // container colour and a stronger border alpha so it stands out from the background.
    val isDark = materialColors.surface.luminance() < 0.5f
    val tabBackground = if (isDark) {
        materialColors.surfaceContainerHigh
    } else {
        materialColors.surface
    }


    Surface(
        modifier = modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp),
        shape = CircleShape,
        color = tabBackground,
        border = BorderStroke(
            width = 0.5.dp,
            color = materialColors.outlineVariant.copy(alpha = if (isDark) 0.6f else 0.35f),
        ),
        shadowElevation = 3.dp,
    ) {
        // Captures the width offered to the bar before the scrolling Row, because content inside
        // horizontalScroll is measured with unbounded width.
        BoxWithConstraints() {
            val density = LocalDensity.current
            val tabBarPaddingPx = with(density) { TAB_BAR_PADDING.roundToPx() }
            // Subtracts the Row's padding on both sides. A bar narrower than that padding gives a
            // value of zero or less, and the layout then falls back to natural widths.
            val availableWidthPx = constraints.maxWidth - tabBarPaddingPx * 2

            Row(
                modifier = Modifier
                    .horizontalScroll(rememberScrollState())
                    .padding(TAB_BAR_PADDING),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.Start,
            ) {
                EqualOrNaturalTabsLayout(
                    availableWidthPx = availableWidthPx,
                ) {
                    groups.forEachIndexed { index, group ->
                        key(group.id) {
                            // The flow is requested once per group and view model rather than on
                            // every recomposition. Because of key(group.id), this state follows
                            // the group if the list is reordered.
                            val serverFlow = remember(group.id, mainViewModel) {
                                mainViewModel.serversForGroup(group.id)
                            }

                            val isSelected = index == safeIndex
                            // Remembered per callback and index so each tab receives the same
                            // lambda across recompositions.
                            val onClick = remember(onTabClick, index) {
                                {
                                    onTabClick(index)
                                }
                            }

                            GroupTabItem(
                                group = group,
                                selected = isSelected,
                                serverFlow = serverFlow,
                                onClick = onClick,
                            )
                        }
                    }
                }

            }
        }
    }
}

@Composable
private fun EqualOrNaturalTabsLayout(
    availableWidthPx: Int,
    content: @Composable () -> Unit,
) {
    // Tabs get equal widths when each fits its share, otherwise the spare width is
    // spread over their natural widths, or they keep natural widths and scroll.
    val measurePolicy = remember(availableWidthPx) {
        // Rebuilt only when availableWidthPx changes.
        object : MeasurePolicy {
            override fun MeasureScope.measure(
                measurables: List<Measurable>,
                constraints: Constraints,
            ): MeasureResult {
                // Also prevents a division by zero in equalWidthPx below.
                if (measurables.isEmpty()) {
                    return layout(0, 0) {}
                }

                val spacingPx = TAB_SPACING.roundToPx()
                val heightPx = TAB_HEIGHT.roundToPx()
                val itemCount = measurables.size
                // Gaps sit only between tabs, so n tabs have n-1 gaps.
                val totalSpacingPx = spacingPx * (itemCount - 1)

                // Each tab's natural width at the fixed tab height.
                val intrinsicWidths = measurables.map { measurable ->
                    measurable.maxIntrinsicWidth(heightPx)
                }

                // Integer division, so leftover pixels stay unused. Example: 300 px available, 3
                // tabs, 2 px spacing gives (300 - 4) / 3 = 98 px each.
                val equalWidthPx = (availableWidthPx - totalSpacingPx) / itemCount

                val itemWidths = when {
                    availableWidthPx <= 0 -> intrinsicWidths

                    // With 98 px shares, natural widths 60, 90 and 95 all fit, so every tab gets
                    // 98.
                    intrinsicWidths.all { it <= equalWidthPx } -> {
                        List(itemCount) { equalWidthPx }
                    }

                    // Natural widths 60, 120 and 80 sum to 260, and 260 + 4 fits in 300. Each tab
                    // then gains (300 - 4 - 260) / 3 = 12 px, giving 72, 132 and 92.
                    intrinsicWidths.sum() + totalSpacingPx <= availableWidthPx -> {
                        val extraPerTab =
                            (availableWidthPx - totalSpacingPx - intrinsicWidths.sum()) / itemCount

                        intrinsicWidths.map { it + extraPerTab }
                    }

                    else -> intrinsicWidths
                }

                // Fixed constraints force every tab to exactly its chosen width and the shared
                // height.
                val placeables = measurables.mapIndexed { index, measurable ->
                    measurable.measure(
                        Constraints.fixed(
                            width = itemWidths[index],
                            height = heightPx,
                        ),
                    )
                }

                // In the natural-width case this can exceed the available width, and the parent
                // Row then scrolls.
                val layoutWidth = itemWidths.sum() + totalSpacingPx
                return layout(layoutWidth, heightPx) {
                    var currentX = 0

                    placeables.forEach { placeable ->
                        placeable.placeRelative(x = currentX, y = 0)
                        // placeRelative mirrors these positions in right-to-left layouts.
                        currentX += placeable.width + spacingPx
                    }
                }
            }

        }
    }

    Layout(
        content = content,
        measurePolicy = measurePolicy,
    )
}

@Composable
private fun GroupTabItem(
    group: GroupMapItem,
    selected: Boolean,
    serverFlow: StateFlow<List<ServersCache>>,
    onClick: () -> Unit,
) {
    // Collection pauses while the lifecycle is below the started state.
    val serversInGroup by serverFlow.collectAsStateWithLifecycle()

    val remarks = group.remarks
    // A group with an empty id always counts as 0 and never shows a badge, whatever its flow
    // emits.
    val serversCount = if (group.id.isEmpty()) 0 else serversInGroup.size
    val colors = MaterialTheme.colorScheme

    val bringIntoViewRequester = remember {
        BringIntoViewRequester()
    }

    // Stays IntSize.Zero until the first measurement, and the scroll action is skipped until then.
    var tabSize by remember { mutableStateOf(IntSize.Zero) }

    val density = LocalDensity.current
    val selectedMarginPx = with(density) { SELECTED_TAB_MARGIN.toPx() }

    // Scrolls the selected tab into view with a horizontal margin on both sides.
    val bringIntoViewAction: suspend CoroutineScope.() -> Unit =
        remember<suspend CoroutineScope.() -> Unit>(selected, bringIntoViewRequester, selectedMarginPx) {
            {
                // The rect is in the tab's own coordinates and reaches SELECTED_TAB_MARGIN beyond
                // each edge, so the scroll leaves that margin visible next to the tab.
                if (selected && tabSize != IntSize.Zero) {
                    val selectedTabRect = Rect(
                        left = -selectedMarginPx,
                        top = 0f,
                        right = tabSize.width + selectedMarginPx,
                        bottom = tabSize.height.toFloat(),
                    )

                    bringIntoViewRequester.bringIntoView(rect = selectedTabRect)
                }
            }
        }

    // Restarts when selection or size changes. A tab selected before it was measured therefore
    // scrolls once onSizeChanged reports its size, and a newer run cancels an older one.
    LaunchedEffect(selected, tabSize, block = bringIntoViewAction)

    // The modifier order matters. Clipping before background makes the highlight a pill, and
    // padding after selectable keeps the padded area clickable. Role.Tab exposes each item as a
    // tab to accessibility services.
    Row(
        modifier = Modifier
            .bringIntoViewRequester(bringIntoViewRequester)
            .onSizeChanged {
                // Writing this state changes a LaunchedEffect key and so triggers the scroll
                // attempt.
                tabSize = it
            }
            .clip(CircleShape)
            .background(
                color = if (selected) {
                    colors.primary.copy(alpha = 0.12f)
                } else {
                    Color.Transparent
                },
            )
            .selectable(
                selected = selected,
                role = Role.Tab,
                onClick = onClick,
            )
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center,
    ) {
        // The parent layout fixes the tab width, so a label that does not fit is cut to one line
        // with an ellipsis.
        Text(
            text = remarks,
            color = if (selected) {
                colors.primary
            } else {
                colors.onSurfaceVariant
            },
            fontWeight = FontWeight.Medium,
            maxLines = 1,
            softWrap = false,
            overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.bodySmall
        )

        // Returns only from the Row content, leaving out the spacer and badge when there is
        // nothing to count.
        if (serversCount <= 0) return@Row

        Spacer(modifier = Modifier.width(3.dp))

        // At least a 16 dp circle. Longer counts widen it through the 4 dp horizontal padding, and
        // the circle clip turns it into a stadium shape.
        Box(
            modifier = Modifier
                .defaultMinSize(minWidth = 16.dp, minHeight = 16.dp)
                .clip(CircleShape)
                .background(
                    color = if (selected) {
                        colors.primary
                    } else {
                        colors.onSurfaceVariant.copy(alpha = 0.55f)
                    },
                )
                .padding(horizontal = 4.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = serversCount.toString(),
                maxLines = 1,
                color = if (selected) {
                    // Each badge text colour is chosen to contrast with that state's badge
                    // background.
                    colors.onPrimary
                } else {
                    colors.surface
                },
                style = MaterialTheme.typography.labelSmall.copy(
                    fontSize = 10.sp,
                    lineHeight = 12.sp,
                ),
            )
        }
    }
}
