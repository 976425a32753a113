/*
 * Runs resolveAddonMetaToTmdbRef under a permit from the caller's semaphore, which limits how many
 * resolutions run at once across all callers sharing it.
 */
package com.zenvaria.tv.data.repository

import com.zenvaria.tv.data.model.MediaType
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * Concurrency-bounded wrapper autour de resolveAddonMetaToTmdbRef.
 */
internal suspend fun MediaRepository.resolvedFromMeta(
    metaSem: Semaphore,
    addon: MediaRepository.AddonCatalogDescriptor,
    unresolved: MediaRepository.UnresolvedAddonMeta,
): Pair<MediaType, Int>? = metaSem.withPermit {
    // The result, null included, is returned unchanged, and withPermit releases the permit even if
    // this call throws.
    resolveAddonMetaToTmdbRef(addon, unresolved)
}
