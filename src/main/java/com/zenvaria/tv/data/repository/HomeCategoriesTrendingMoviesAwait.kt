/*
 * Suspends until the shared trending-movies Deferred completes, then returns its list or rethrows
 * its failure.
 */
package com.zenvaria.tv.data.repository

import com.zenvaria.tv.data.api.TmdbMediaItem
import kotlinx.coroutines.Deferred

class HomeCategoriesTrendingMoviesAwait(
    private val trendingMovies: Deferred<List<TmdbMediaItem>>
) {
    suspend operator fun invoke(): List<TmdbMediaItem> = trendingMovies.await()
}
