package com.zenvaria.tv.data.repository

import com.zenvaria.tv.data.api.TmdbSeasonDetails
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore

/**
 * Enrich a batch of "Continue Watching" items in parallel.
 * Season lookups are shared across the batch via `seasonCache`;
 * concurrency is capped at 5 via `semaphore`.
 */
internal suspend fun TraktRepository.enrichContinueWatchingItems(
    items: List<ContinueWatchingItem>
): List<ContinueWatchingItem> = coroutineScope {
    if (items.isEmpty()) return@coroutineScope emptyList()

    // One semaphore for the whole batch, so at most five enrichments run at the same time.
    val semaphore = Semaphore(5)
    // A fresh cache on every call, so season lookups are shared only within this batch.
    val seasonCache = java.util.concurrent.ConcurrentHashMap<
        Pair<Int, Int>,
        Deferred<TmdbSeasonDetails?>
    >()

    // Results keep input order; if one item throws, the other enrichments are cancelled and the
    // error propagates.
    items.map { item ->
        async {
            enrichContinueWatchingItem(semaphore, item, seasonCache)
        }
    }.awaitAll()
}
