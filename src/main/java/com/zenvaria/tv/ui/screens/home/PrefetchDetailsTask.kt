/*
 * Warms repository lookups for one item and discards both results and errors: always the logo URL,
 * and for TV items also one season's episodes.
 */
package com.zenvaria.tv.ui.screens.home

import com.zenvaria.tv.data.model.MediaItem
import com.zenvaria.tv.data.model.MediaType

internal class PrefetchDetailsTask(
    val item: MediaItem,
    private val model: HomeViewModel
) {
    suspend fun run() {
        runCatching { model.mediaRepository.getLogoUrl(item.mediaType, item.id) }

        if (item.mediaType != MediaType.TV) return

        // Uses the next episode's season, or season 1 when there is none.
        val seasonNumber = item.nextEpisode?.seasonNumber ?: 1
        runCatching { model.mediaRepository.getSeasonEpisodes(item.id, seasonNumber) }
    }
}
