/*
 * Announces a watchlist removal with a "watchlist.remove" webhook event. When a sync server URL is
 * set, it then sends a DELETE for the item's path.
 */
package com.zenvaria.tv.data.repository

import com.zenvaria.tv.data.model.MediaType

internal class WatchlistRepositoryRemoveFromWatchlist(
    private val repository: WatchlistRepository,
    private val removedTitle: String,
    private val tmdbId: Int,
    private val mediaType: MediaType,
    private val typeStr: String,
) {
    suspend operator fun invoke() {
        repository.progressWebhookRepository.fireWatchlistEvent(
            "watchlist.remove",
            removedTitle,
            tmdbId,
            mediaType,
        )
        val syncUrl = repository.syncServerUrl()
        // A blank URL means there is no sync server, so only the webhook fires.
        if (syncUrl.isNotBlank()) {
            repository.notifySyncServer(
                "DELETE",
                "$syncUrl/api/media/watchlist/${typeStr}/$tmdbId",
            )
        }
    }
}
