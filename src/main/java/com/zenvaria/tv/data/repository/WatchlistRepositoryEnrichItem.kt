/*
 * Enriches one local item into a MediaItem while holding a tmdbSemaphore permit, which limits how
 * many enrichments run at once.
 */
package com.zenvaria.tv.data.repository

import com.zenvaria.tv.data.model.MediaItem
import kotlinx.coroutines.sync.withPermit

internal class WatchlistRepositoryEnrichItem(
    private val repository: WatchlistRepository,
    private val item: LocalWatchlistItem,
) {
    suspend operator fun invoke(): MediaItem? = repository.tmdbSemaphore.withPermit {
        repository.enrichWatchlistItem(item)
    }
}
