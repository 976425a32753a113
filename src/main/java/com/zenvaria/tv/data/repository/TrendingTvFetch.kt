package com.zenvaria.tv.data.repository

import com.zenvaria.tv.data.api.TmdbMediaItem
import kotlinx.coroutines.CoroutineScope

// ═══════════════════════════════════════════════════════════════════════════
// HOME CATEGORIES BUILDER
// ═══════════════════════════════════════════════════════════════════════════

internal class TrendingTvFetch(
    private val repository: MediaRepository,
    private val scope: CoroutineScope,
) {
    /**
     * Delegates paging to fetchUpTo40, using the trending-TV page of this repository.
     */
    suspend operator fun invoke(): List<TmdbMediaItem> =
        fetchUpTo40(scope, HomeCategoriesTrendingTvFetchPage(repository)::invoke)
}
