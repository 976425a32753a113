package com.zenvaria.tv.ui.screens.tv.live

import com.zenvaria.tv.data.model.IptvChannel

/**
 * enrich gets the position plus 100: index 0 gets 100, index 2 gets 102.
 */
internal fun enrichedChannels(snapshot: List<IptvChannel>): List<EnrichedChannel> =
    snapshot.mapIndexed { i, ch -> ch.enrich(i + 100) }

/**
 * The channels of [selectedCategoryId] alone, numbered as [enrichedChannels] numbers them; "all" and
 * countries give the first 200 of the first [totalNumberingLimit] channels.
 */
internal fun buildInitialCategoryChannels(
    snapshot: List<IptvChannel>,
    selectedCategoryId: String,
    favouriteIds: Set<String>,
    recentIds: Set<String>,
    totalNumberingLimit: Int
): List<EnrichedChannel> {
    val numbered = snapshot.take(totalNumberingLimit).withIndex()
    val picked = when {
        selectedCategoryId == "fav" -> numbered.filter { it.value.id in favouriteIds }
        selectedCategoryId == "recent" -> numbered.filter { it.value.id in recentIds }
        selectedCategoryId.startsWith("group:") -> numbered.filter { it.value.group == selectedCategoryId.removePrefix("group:") }
        else -> numbered.take(200)
    }
    return picked.map { (i, ch) -> ch.enrich(i + 100) }
}
