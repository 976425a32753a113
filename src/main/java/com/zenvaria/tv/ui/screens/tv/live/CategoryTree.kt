/*
 * Builds the live category tree for the full enriched channel list. Favourite and recent counts
 * include only ids that the index knows, and hidden groups and provider order come from the
 * current UI state snapshot.
 */
package com.zenvaria.tv.ui.screens.tv.live

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.zenvaria.tv.ui.screens.tv.TvUiState

internal fun categoryTree(
    enriched: List<EnrichedChannel>,
    favSet: Set<String>,
    recents: MutableState<LinkedHashSet<String>>,
    newGroupSet: Set<String>,
    removedGroupSet: Set<String>,
    index: LiveCategoryIndex,
    uiState: State<TvUiState>
): LiveCategoryTree {
    // Favourites with no channel in the index are not counted.
    val favCount = favSet.count { index.byId.containsKey(it) }
    val recentCount = recents.value.count { index.byId.containsKey(it) }
    return buildCategoryTree(
        enriched = enriched,
        favouriteCount = favCount,
        recentCount = recentCount,
        hiddenRaw = uiState.value.snapshot.hiddenGroups.toSet(),
        manuallyReadded = newGroupSet,
        manuallyRemoved = removedGroupSet,
        providerOrder = uiState.value.snapshot.groupOrder
    )
}
