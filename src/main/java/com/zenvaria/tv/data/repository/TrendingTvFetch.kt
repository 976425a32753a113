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
     * Delegates paging to fetchUpTo40, using a TrendingTvPageLoader bound to this repository.
     */
    suspend operator fun invoke(): List<TmdbMediaItem> =
        fetchUpTo40(scope, TrendingTvPageLoader(repository))
}
