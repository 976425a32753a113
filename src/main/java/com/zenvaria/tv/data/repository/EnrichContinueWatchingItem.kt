/*
 * Runs the local enrichment of one continue-watching row while holding a permit from the caller's
 * semaphore, capping concurrent enrichments at its permit count.
 */
package com.zenvaria.tv.data.repository

import com.zenvaria.tv.data.api.TmdbSeasonDetails
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * Enrich one local continue-watching row under the shared TMDB semaphore.
 */
internal suspend fun TraktRepository.enrichContinueWatchingItem(
    semaphore: Semaphore,
    item: ContinueWatchingItem,
    seasonCache: ConcurrentHashMap<Pair<Int, Int>, Deferred<TmdbSeasonDetails?>>
): ContinueWatchingItem = semaphore.withPermit {
    // withPermit releases the permit even if this call throws; the same seasonCache map is passed
    // through, so every row in a batch shares it.
    enrichLocalContinueWatchingItem(item = item, seasonCache = seasonCache)
}
