package com.zenvaria.tv.ui.screens.home

/**
 * Warms the Xtream VOD caches if possible; failures are ignored.
 */
internal suspend fun HomeViewModel.warmXtreamVodCaches() {
    // Callers never see an Exception from warming, so they need no handling.
    try {
        iptvRepository.warmXtreamVodCachesIfPossible()
    } catch (e: Exception) {
    }
}
