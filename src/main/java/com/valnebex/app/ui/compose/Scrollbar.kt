package com.valnebex.app.ui.compose

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.unit.dp

private val scrollbarColor = Color(0x66808080)

/** Draws a thin bar at the end edge; [start] and [size] are fractions of the height. */
private fun ContentDrawScope.drawBar(start: Float, size: Float) {
    drawContent()
    // No bar is drawn when everything fits (size of 1 or more) or when nothing has been measured.
    if (size <= 0f || size >= 1f) return
    val width = 4.dp.toPx()
    // In RTL the end edge is on the left, so the bar is drawn at x = 0.
    val x = if (layoutDirection == androidx.compose.ui.unit.LayoutDirection.Rtl) 0f else this.size.width - width
    // The start is clamped so the bar never runs past the bottom. For example, with size 0.3 its
    // top is at most 0.7 of the height.
    drawRect(
        color = scrollbarColor,
        topLeft = Offset(x, start.coerceIn(0f, 1f - size) * this.size.height),
        size = Size(width, size * this.size.height),
    )
}

/** Scrollbar for a lazy list. */
fun Modifier.verticalScrollbar(state: LazyListState): Modifier = drawWithContent {
    val info = state.layoutInfo
    val total = info.totalItemsCount
    val visible = info.visibleItemsInfo.size
    // The bar uses item counts rather than pixels. With 100 items, first index 40 and 10 visible,
    // it starts at 40% and spans 10%. Uneven item heights make it approximate.
    if (total == 0 || visible == 0) drawContent()
    else drawBar(state.firstVisibleItemIndex.toFloat() / total, visible.toFloat() / total)
}

/** Scrollbar for a lazy grid. */
fun Modifier.verticalScrollbar(state: LazyGridState): Modifier = drawWithContent {
    val info = state.layoutInfo
    val total = info.totalItemsCount
    val visible = info.visibleItemsInfo.size
    // This uses the same item-count fractions as the list version.
    if (total == 0 || visible == 0) drawContent()
    else drawBar(state.firstVisibleItemIndex.toFloat() / total, visible.toFloat() / total)
}

/** Scrollbar for a scrolling column. */
fun Modifier.verticalScrollbar(state: ScrollState): Modifier = drawWithContent {
    val viewport = size.height
    // The full content height is the viewport plus the scroll range. For example, viewport 800 and
    // maxValue 1200 give 2000, so the bar is 40% tall and starts at 30% when value is 600.
    val content = viewport + state.maxValue
    if (state.maxValue == 0 || content <= 0f) drawContent()
    else drawBar(state.value / content, viewport / content)
}
