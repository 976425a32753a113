/*
 * Produces the composable item lambda that draws one home row inside a lazy list, where the list
 * holds only a window of categories. Each call turns the window-local index into an absolute row
 * index and sizes a clipped box from the row's layout mode. It then hands ContentRow this row's
 * view of the shared HomeFocusState. Focus callbacks write back into that same HomeFocusState,
 * including the timestamp that resetFastScrollAfterDelay compares against.
 */
package com.zenvaria.tv.ui.screens.home

import android.os.SystemClock
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.zenvaria.tv.data.model.Category
import com.zenvaria.tv.data.model.MediaItem
import com.zenvaria.tv.ui.components.CardLayoutMode
import com.zenvaria.tv.ui.components.rememberCatalogueRowLayoutMode

/**
 * The index passed in is local to the window, so with rowWindowStart 10 and index 2 the row is
 * compared with currentRowIndex 12. Rows other than the focused one get item index -1, with no
 * fast-scroll flag and no backdrop.
 */
fun homeRowItemContent(
    items: List<Category>,
    rowWindowStart: Int,
    focusState: HomeFocusState,
    cardLogoUrls: Map<String, String>,
    contentStartPadding: Dp,
    onItemClick: (MediaItem) -> Unit,
    onBeforeAppLaunch: () -> Unit,
    getLiveChannelEpg: (String) -> LiveChannelEpgUi?,
    getLiveChannelStreamUrl: (String) -> String?,
    onLiveTvChannelClick: (String, String, String, String?) -> Unit,
    getCameraStreamUrl: (String) -> String?,
    onCameraClick: (String, String) -> Unit,
    onPendingItemClick: (MediaItem) -> Unit,
    isFastScrolling: MutableState<Boolean>,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val category = items[index]
    val actualRowIndex = rowWindowStart + index
    val isCurrentRow = !focusState.isSidebarFocused && actualRowIndex == focusState.currentRowIndex

    val rowCategoryKey = remember(category.id) { "home:${category.id}" }
    val rowUsePosterCards = rememberCatalogueRowLayoutMode(rowCategoryKey) == CardLayoutMode.POSTER
    val isInstalledAppRow = category.id == "installed_apps"
    val rowHeight = when {
        // Installed apps are checked first, so that row stays 130 dp even when its saved layout
        // mode is poster.
        isInstalledAppRow -> 130.dp
        rowUsePosterCards -> 252.dp
        else -> 202.dp
    }

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(rowHeight)
            .clipToBounds(),
    ) {
        ContentRow(
            category = category,
            cardLogoUrls = cardLogoUrls,
            isCurrentRow = isCurrentRow,
            isTopTenRow = category.title.contains("Top 10", ignoreCase = true),
            usePosterCards = rowUsePosterCards,
            contentStartPadding = contentStartPadding,
            currentItemIndex = if (isCurrentRow) focusState.currentItemIndex else -1,
            isFastScrolling = isCurrentRow && isFastScrolling.value,
            showFocusOverlayBackdrop = isCurrentRow && homeViewportFocusOverlayActive(
                focusedCategory = category,
                focusedItemIndex = focusState.currentItemIndex,
                usePosterCards = rowUsePosterCards,
            ),
            onItemClick = onItemClick,
            onItemFocused = remember(focusState, actualRowIndex) {
                { item: MediaItem, itemIdx: Int ->
                    focusState.currentRowIndex = actualRowIndex
                    focusState.currentItemIndex = itemIdx
                    focusState.isSidebarFocused = false
                    // Focusing a card moves focus out of the sidebar into this row and stamps the
                    // time. A pending resetFastScrollAfterDelay clears the fast-scroll flag only
                    // if lastNavEventTime still equals its anchor, so each new focus keeps fast
                    // scrolling on.
                    focusState.lastNavEventTime = SystemClock.elapsedRealtime()
                }
            },
            onBeforeAppLaunch = onBeforeAppLaunch,
            getLiveChannelEpg = getLiveChannelEpg,
            getLiveChannelStreamUrl = getLiveChannelStreamUrl,
            onLiveTvChannelClick = onLiveTvChannelClick,
            getCameraStreamUrl = getCameraStreamUrl,
            onCameraClick = onCameraClick,
            onPendingItemClick = onPendingItemClick,
        )
    }
}
