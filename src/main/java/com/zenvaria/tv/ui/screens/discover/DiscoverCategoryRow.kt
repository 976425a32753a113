package com.zenvaria.tv.ui.screens.discover

import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import com.zenvaria.tv.data.model.Category
import com.zenvaria.tv.data.model.MediaItem
import com.zenvaria.tv.data.model.MediaType

/** The content of one Discover row's LazyRow. */
internal fun rowCallbacks(
    category: Category,
    isWatchlistRow: Boolean,
    episeerrPendingIds: Set<String>,
    isCollectionRow: Boolean,
    onNavigateToCollection: (String) -> Unit,
    onNavigateToDetails: (MediaType, Int) -> Unit,
    rulePickerItem: MutableState<MediaItem?>,
): LazyListScope.() -> Unit = DiscoverRowContent(
    category, isWatchlistRow, episeerrPendingIds, isCollectionRow, onNavigateToCollection, onNavigateToDetails, rulePickerItem,
)

/**
 * One Discover row: its title (tapping it opens the whole row) over its cards. A pending watchlist
 * card opens the rule picker, a collection tile its collection, any other card its details.
 */
@Composable
fun DiscoverCategoryRow(
    category: Category,
    rowIndex: Int,
    isFirstRow: Boolean,
    pendingIds: Set<String>,
    onGridTap: () -> Unit,
    onItemClick: (MediaItem) -> Unit,
    onEpiseerrClick: (MediaItem) -> Unit,
    firstRowFocusRequester: FocusRequester,
    onOpenCollection: (String) -> Unit,
) {
    val isWatchlistRow = category.id == "my_watchlist"
    val isCollectionRow = category.id.startsWith("collection_row_")
    val rulePickerItem = remember { mutableStateOf<MediaItem?>(null) }
    LaunchedEffect(rulePickerItem.value) {
        rulePickerItem.value?.let { onEpiseerrClick(it); rulePickerItem.value = null }
    }
    val onDetails: (MediaType, Int) -> Unit = remember(category, onItemClick) {
        { type, id -> category.items.firstOrNull { it.mediaType == type && it.id == id }?.let(onItemClick) }
    }
    val rowContent = remember(category, pendingIds, isWatchlistRow, isCollectionRow, onOpenCollection, onDetails) {
        rowCallbacks(category, isWatchlistRow, pendingIds, isCollectionRow, onOpenCollection, onDetails, rulePickerItem)
    }
    Column(modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp)) {
        Text(
            text = category.title,
            color = Color.White.copy(alpha = 0.9f),
            fontSize = 14.sp,
            modifier = Modifier.padding(start = 48.dp, top = 16.dp, bottom = 10.dp).clickable(onClick = onGridTap),
        )
        LazyRow(
            modifier = Modifier.fillMaxWidth().then(
                if (isFirstRow) Modifier.focusRequester(firstRowFocusRequester).focusGroup() else Modifier
            ),
            contentPadding = PaddingValues(horizontal = 48.dp),
            content = rowContent,
        )
    }
}
