/*
 * Unwraps Compose state into a call to buildInitialCategoryChannels, reading the selected category
 * and recent ids as they are now.
 */
package com.zenvaria.tv.ui.screens.tv.live

import androidx.compose.runtime.MutableState
import com.zenvaria.tv.data.model.IptvChannel

/**
 * The limit is snapshot.size, so no channel is cut before filtering.
 */
internal fun initialCategoryChannels(
    snapshot: List<IptvChannel>,
    favSet: Set<String>,
    recents: MutableState<LinkedHashSet<String>>,
    selectedCategoryIdState: MutableState<String>
): List<EnrichedChannel> = buildInitialCategoryChannels(
    snapshot = snapshot,
    selectedCategoryId = selectedCategoryIdState.value,
    favouriteIds = favSet,
    recentIds = recents.value,
    totalNumberingLimit = snapshot.size
)
