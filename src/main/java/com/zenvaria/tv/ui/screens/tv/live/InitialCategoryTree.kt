/*
 * Works like categoryTree, but takes the initial channel subset and its index, so favourites and
 * recents count only when present in that subset.
 */
package com.zenvaria.tv.ui.screens.tv.live

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.zenvaria.tv.ui.screens.tv.TvUiState

internal fun initialCategoryTree(
    initialChannels: List<EnrichedChannel>,
    favSet: Set<String>,
    recents: MutableState<LinkedHashSet<String>>,
    newGroupSet: Set<String>,
    removedGroupSet: Set<String>,
    initialIndex: LiveCategoryIndex,
    uiState: State<TvUiState>
): LiveCategoryTree {
    // For example, with favourites a and b and only a in initialIndex, favCount is 1.
    val favCount = favSet.count { initialIndex.byId.containsKey(it) }
    val recentCount = recents.value.count { initialIndex.byId.containsKey(it) }
    // Hidden groups and provider order are read from the UI state snapshot at this call.
    return buildCategoryTree(
        enriched = initialChannels,
        favouriteCount = favCount,
        recentCount = recentCount,
        hiddenRaw = uiState.value.snapshot.hiddenGroups.toSet(),
        manuallyReadded = newGroupSet,
        manuallyRemoved = removedGroupSet,
        providerOrder = uiState.value.snapshot.groupOrder
    )
}
