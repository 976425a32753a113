/*
 * Suspends until the shared trending-anime Deferred completes, then returns its list or rethrows
 * its failure.
 */
package com.zenvaria.tv.data.repository

import com.zenvaria.tv.data.api.TmdbMediaItem
import kotlinx.coroutines.Deferred

class HomeCategoriesTrendingAnimeAwait(
    private val trendingAnime: Deferred<List<TmdbMediaItem>>
) {
    suspend operator fun invoke(): List<TmdbMediaItem> = trendingAnime.await()
}
