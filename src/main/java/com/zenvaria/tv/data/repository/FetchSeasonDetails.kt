package com.zenvaria.tv.data.repository

import com.zenvaria.tv.data.api.TmdbSeasonDetails
import kotlinx.coroutines.CompletableDeferred

/**
 * Fetches the item's season from TMDB and completes [newDeferred] with it,
 * or with null if the item has no season or the request fails.
 */
internal suspend fun TraktRepository.fetchSeasonDetails(
    item: ContinueWatchingItem,
    apiKey: String,
    newDeferred: CompletableDeferred<TmdbSeasonDetails?>
) {
    val fetched = try {
        item.season?.let { season -> tmdbApi.getSeasonDetails(item.id, season, apiKey) }
    } catch (e: Exception) {
        null
    }
    // The deferred is completed even when the request fails, so coroutines awaiting it never wait
    // forever.
    newDeferred.complete(fetched)
}
