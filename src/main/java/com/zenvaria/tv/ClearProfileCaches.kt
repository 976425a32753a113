/*
 * Clears the Trakt, watch history, watchlist and IPTV caches, then sets the current profile id and
 * name to "default" and clears the active profile. The calls run one after another, so an
 * exception from any of them skips every step after it.
 */
package com.zenvaria.tv

import com.zenvaria.tv.data.repository.IptvRepository
import com.zenvaria.tv.data.repository.ProfileManager
import com.zenvaria.tv.data.repository.ProfileRepository
import com.zenvaria.tv.data.repository.TraktRepository
import com.zenvaria.tv.data.repository.WatchHistoryRepository
import com.zenvaria.tv.data.repository.WatchlistRepository

internal suspend fun clearProfileCaches(
    traktRepository: TraktRepository,
    watchHistoryRepository: WatchHistoryRepository,
    watchlistRepository: WatchlistRepository,
    iptvRepository: IptvRepository,
    profileManager: ProfileManager,
    profileRepository: ProfileRepository,
) {
    traktRepository.clearAllProfileCaches()
    watchHistoryRepository.clearProfileCaches()
    watchlistRepository.clearWatchlistCache()
    iptvRepository.invalidateCache()
    profileManager.setCurrentProfileId("default")
    profileManager.setCurrentProfileName("default")
    profileRepository.clearActiveProfile()
}
