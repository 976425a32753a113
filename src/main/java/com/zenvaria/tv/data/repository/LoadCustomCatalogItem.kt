package com.zenvaria.tv.data.repository

import com.zenvaria.tv.data.model.MediaItem
import com.zenvaria.tv.data.model.MediaType
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

// Failed lookups yield null so one bad item does not drop the whole catalog.
internal suspend fun MediaRepository.loadCustomCatalogItem(
    semaphore: Semaphore,
    type: MediaType,
    tmdbId: Int
): MediaItem? = semaphore.withPermit {
    // The permit is held for the whole detail fetch, so the shared semaphore bounds concurrent
    // lookups.
    runCatching {
        when (type) {
            MediaType.MOVIE -> getMovieDetails(tmdbId)
            MediaType.TV -> getTvDetails(tmdbId)
        }
    }.getOrNull()
}
