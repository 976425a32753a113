package com.zenvaria.tv.data.repository

import com.zenvaria.tv.data.model.MediaItem
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * Resolve one Home Server catalog item while holding a permit of the given
 * semaphore. A failed resolution yields null.
 */
internal suspend fun MediaRepository.resolveHomeServerCatalogItemWithPermit(
    semaphore: Semaphore,
    item: HomeServerCatalogItem
): MediaItem? = semaphore.withPermit {
    // Failures become null, so one bad item never aborts the other resolutions sharing this
    // semaphore.
    runCatching { resolveHomeServerCatalogItem(item) }.getOrNull()
}
