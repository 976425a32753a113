/*
 * Builds a page fetcher for recent anime and hands its invoke reference, with the scope, to
 * fetchUpTo40 to gather results.
 */
package com.zenvaria.tv.data.repository

import com.zenvaria.tv.data.api.TmdbMediaItem
import kotlinx.coroutines.CoroutineScope

class HomeCategoriesTrendingAnimeFetch(
    private val repository: MediaRepository,
    private val eighteenMonthsAgo: String,
    private val scope: CoroutineScope
) {
    suspend operator fun invoke(): List<TmdbMediaItem> {
        // The bound reference lets fetchUpTo40 ask for pages by number only, without knowing the
        // query.
        return fetchUpTo40(scope, HomeCategoriesTrendingAnimeFetchPage(repository, eighteenMonthsAgo)::invoke)
    }
}
