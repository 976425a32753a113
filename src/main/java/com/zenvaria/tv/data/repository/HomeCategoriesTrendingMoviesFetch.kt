/*
 * Collects trending movies by giving fetchUpTo40 the scope and a function that loads one page by
 * number.
 */
package com.zenvaria.tv.data.repository

import com.zenvaria.tv.data.api.TmdbMediaItem
import kotlinx.coroutines.CoroutineScope

class HomeCategoriesTrendingMoviesFetch(
    private val repository: MediaRepository,
    private val scope: CoroutineScope
) {
    suspend operator fun invoke(): List<TmdbMediaItem> {
        // A new stateless page fetcher is bound for each call.
        return fetchUpTo40(scope, HomeCategoriesTrendingMoviesFetchPage(repository)::invoke)
    }
}
