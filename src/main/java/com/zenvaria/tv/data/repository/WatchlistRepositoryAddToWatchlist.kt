/*
 * Announces a watchlist addition. It first fires a "watchlist.add" webhook event, and then, only
 * when a sync server URL is set, POSTs the item as JSON to the sync server.
 */
package com.zenvaria.tv.data.repository

import com.zenvaria.tv.data.model.MediaItem
import com.zenvaria.tv.data.model.MediaType
import org.json.JSONObject

internal class WatchlistRepositoryAddToWatchlist(
    private val repository: WatchlistRepository,
    private val mediaItem: MediaItem?,
    private val localItem: LocalWatchlistItem,
    private val tmdbId: Int,
    private val mediaType: MediaType,
    private val typeStr: String,
) {
    suspend operator fun invoke() {
        // The MediaItem title is preferred and localItem's title is the fallback; the year goes
        // out as null when mediaItem is null.
        val eventTitle = mediaItem?.title ?: localItem.title
        repository.progressWebhookRepository.fireWatchlistEvent(
            "watchlist.add",
            eventTitle,
            tmdbId,
            mediaType,
            mediaItem?.year,
        )
        val syncUrl = repository.syncServerUrl()
        // A blank URL means there is no sync server, so only the webhook fires.
        if (syncUrl.isNotBlank()) {
            val body = JSONObject().apply {
                put("id", tmdbId)
                put("mediaType", typeStr)
                put("title", localItem.title)
                // A missing posterPath leaves the key out of the JSON.
                localItem.posterPath?.let { put("posterPath", it) }
            }.toString()
            repository.notifySyncServer(
                "POST",
                "$syncUrl/api/media/watchlist",
                body,
            )
        }
    }
}
