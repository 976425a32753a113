package com.zenvaria.tv.ui.screens.discover

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import com.zenvaria.tv.data.model.Category
import com.zenvaria.tv.data.model.MediaItem
import com.zenvaria.tv.data.model.MediaType

/** The content of one Discover row's LazyRow. */
internal fun discoverRowContent(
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
