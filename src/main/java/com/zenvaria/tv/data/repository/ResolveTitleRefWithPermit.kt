/*
 * Resolves a title, with its media-type hint, to a type and id pair while holding a semaphore
 * permit, limiting simultaneous lookups.
 */
package com.zenvaria.tv.data.repository

import com.zenvaria.tv.data.model.MediaType
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

internal suspend inline fun resolveTitleRefWithPermit(
    semaphore: Semaphore,
    repository: MediaRepository,
    title: String,
    hint: MediaType
): Pair<MediaType, Int>? = semaphore.withPermit {
    repository.resolveTitleToTmdbRef(title, hint)
}
