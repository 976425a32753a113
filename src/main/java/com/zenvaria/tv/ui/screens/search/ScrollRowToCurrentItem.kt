/*
 * Scrolls the current row so its selected card is in view. The index is clamped, and a scroll
 * offset of 35% of the card width is used when the card crosses the trailing content padding.
 * Nothing happens when the index and offset match the last scroll, which the two MutableIntState
 * values keep across calls. A last index of -1 makes the first scroll an immediate jump. Later
 * scrolls run only inside the fast-scroll window after a navigation event.
 */
package com.zenvaria.tv.ui.screens.search

import android.os.SystemClock
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import com.zenvaria.tv.data.model.Category
import kotlin.math.abs

internal suspend fun scrollRowToCurrentItem(
    isCurrentRow: Boolean,
    currentItemIndex: Int,
    category: Category,
    rowState: LazyListState,
    density: Density,
    lastNavEventTime: Long,
    fastScrollThresholdMs: Long,
    itemWidth: Float,
    lastScrollIndex: MutableIntState,
    lastScrollOffset: MutableIntState
) {
    if (!isCurrentRow) return
    val countRaw = category.items.size
    val countSafe = countRaw.coerceAtLeast(0)
    val maxIndex = (countSafe - 1).coerceAtLeast(0)
    // An empty category clamps to index 0.
    val safeIndex = currentItemIndex.coerceIn(0, maxIndex)

    val first = rowState.firstVisibleItemIndex
    val layoutInfo = rowState.layoutInfo
    val last = layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: first
    val visible = layoutInfo.visibleItemsInfo
    val targetInfo = visible.firstOrNull { it.index == safeIndex }
    val isOutOfView = safeIndex < first || safeIndex > last

    val viewportEnd = layoutInfo.viewportEndOffset
    val afterPadding = layoutInfo.afterContentPadding
    // Example: a 200 dp card at density 2 is 400 px, so the offset is 140 px.
    val revealPadding = with(density) { (itemWidth.dp.roundToPx() * 0.35f).toInt() }
    // The target card runs past the trailing content padding.
    val isPartiallyVisible = targetInfo?.let {
        it.offset + it.size > viewportEnd - afterPadding
    } ?: false

    val targetOffset = if (isPartiallyVisible) revealPadding else 0
    if (lastScrollIndex.intValue == safeIndex && lastScrollOffset.intValue == targetOffset) return
    if (lastScrollIndex.intValue == -1) {
        rowState.scrollToItem(safeIndex, scrollOffset = targetOffset)
        lastScrollIndex.intValue = safeIndex
        lastScrollOffset.intValue = targetOffset
        return
    }
    val now = SystemClock.elapsedRealtime()
    // Only follow the focus while navigation events are recent.
    if (lastNavEventTime > 0 && now - lastNavEventTime <= fastScrollThresholdMs) {
        val delta = abs(safeIndex - first)
        val snapAnyway = safeIndex == first && !isOutOfView
        // A move of more than six items jumps instead of animating, as does a target that is
        // already first and in view.
        if (delta > 6 || snapAnyway) {
            rowState.scrollToItem(safeIndex, scrollOffset = targetOffset)
        } else {
            rowState.animateScrollToItem(safeIndex, scrollOffset = targetOffset)
        }
        lastScrollIndex.intValue = safeIndex
        lastScrollOffset.intValue = targetOffset
    }
}
