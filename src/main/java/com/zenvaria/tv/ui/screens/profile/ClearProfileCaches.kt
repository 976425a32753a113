/*
 * Clears four repositories' caches one after another; an exception from one skips the later ones.
 */
package com.zenvaria.tv.ui.screens.profile

internal suspend fun ProfileViewModel.clearProfileCaches() {
    traktRepository.clearAllProfileCaches()
    watchHistoryRepository.clearProfileCaches()
    watchlistRepository.clearWatchlistCache()
    iptvRepository.invalidateCache()
}
