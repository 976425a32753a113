/*
 * Fetches movie or TV details for one TMDB id while holding a shared semaphore permit, and stores
 * the result in a shared ordered map keyed by type and id.
 */
package com.zenvaria.tv.data.repository

import com.zenvaria.tv.data.model.MediaItem
import com.zenvaria.tv.data.model.MediaType
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

internal class CatalogPageItemJob(
    private val semaphore: Semaphore,
    private val itemsByRef: LinkedHashMap<Pair<MediaType, Int>, MediaItem>,
    private val type: MediaType,
    private val tmdbId: Int,
    private val repository: MediaRepository,
) {
    suspend operator fun invoke() {
        // Jobs that share this semaphore fetch at once only up to its permit count.
        semaphore.withPermit {
            val detailed = runCatching {
                when (type) {
                    MediaType.MOVIE -> repository.getMovieDetails(tmdbId)
                    MediaType.TV -> repository.getTvDetails(tmdbId)
                }
            }.getOrNull()
            // A failed or null lookup writes nothing, so the map only gains successfully loaded
            // items.
            detailed?.let { itemsByRef[type to tmdbId] = it }
        }
    }
}
