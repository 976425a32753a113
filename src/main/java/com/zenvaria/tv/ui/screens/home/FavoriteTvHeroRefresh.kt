/*
 * Waits six minutes, or eight on low-RAM devices, then refreshes the favorite TV EPG if the given
 * row holds any IPTV channel. A live TV hero is then replaced by its updated copy from the
 * refreshed favorite row.
 */
package com.zenvaria.tv.ui.screens.home

import com.zenvaria.tv.data.model.Category
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal suspend fun HomeViewModel.favoriteTvHeroRefresh(favTvCat: Category) {
    val intervalMs = if (isLowRamDevice) 480000L
    else 360000L
    delay(intervalMs)

    val favChannelIds = favTvCat.items.mapNotNull { item ->
        getIptvChannelId(item)
    }.toSet()
    if (favChannelIds.isEmpty()) return

    refreshFavoriteTvEpg(false)

    // Swap a live TV hero for its refreshed entry from the favorite TV row
    val currentHero = _uiState.value.heroItem
    // Only an IPTV hero whose overview is "Live TV" is swapped; it is matched by id, and with no
    // match the current hero stays.
    if (currentHero != null && isIptvItem(currentHero) && currentHero.overview == "Live TV") {
        val updatedFavTv = _uiState.value.categories
            .firstOrNull { it.id == "favorite_tv" }
        val refreshedHero = updatedFavTv?.items?.firstOrNull { it.id == currentHero.id }
        if (refreshedHero != null) {
            withContext(Dispatchers.Main.immediate) {
                _uiState.value = _uiState.value.copy(heroItem = refreshedHero)
            }
        }
    }
}
