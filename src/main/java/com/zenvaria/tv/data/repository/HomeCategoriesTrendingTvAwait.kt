/*
 * Suspends until the shared trending-TV Deferred completes, then returns its list or rethrows its
 * failure.
 */
package com.zenvaria.tv.data.repository

import com.zenvaria.tv.data.api.TmdbMediaItem
import kotlinx.coroutines.Deferred

class HomeCategoriesTrendingTvAwait(
    private val trendingTv: Deferred<List<TmdbMediaItem>>
) {
    suspend operator fun invoke(): List<TmdbMediaItem> = trendingTv.await()
}
