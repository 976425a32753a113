/*
 * Resolves an IMDb id to a type and id pair while holding a semaphore permit, capping concurrent
 * lookups at the permit count.
 */
package com.zenvaria.tv.data.repository

import com.zenvaria.tv.data.model.MediaType
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

internal suspend inline fun resolveImdbRefWithPermit(
    semaphore: Semaphore,
    repository: MediaRepository,
    imdbId: String,
    hint: MediaType
): Pair<MediaType, Int>? = semaphore.withPermit {
    repository.resolveImdbToTmdbRef(imdbId, hint)
}
