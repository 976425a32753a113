/*
 * Awaits the external ID lookup and records whichever IDs arrived. A non-blank IMDb ID is also
 * cached and starts a background stream prefetch.
 */
package com.zenvaria.tv.ui.screens.details

import com.zenvaria.tv.data.model.MediaType
import kotlinx.coroutines.Deferred

internal suspend fun DetailsViewModel.applyExternalIds(
    mediaType: MediaType,
    mediaId: Int,
    initialSeason: Int?,
    initialEpisode: Int?,
    externalIdsDeferred: Deferred<DetailsViewModel.ExternalIds>,
    requestMediaId: Int,
    requestMediaType: MediaType
) {
    val ids = runCatching { externalIdsDeferred.await() }.getOrNull()
    val imdbId = ids?.imdbId
    val tvdbId = ids?.tvdbId
    if (!imdbId.isNullOrBlank()) {
        mediaRepository.cacheImdbId(mediaType, mediaId, imdbId)
        updateState(requestMediaId, requestMediaType) { it.copy(imdbId = imdbId, tvdbId = tvdbId) }
        // For TV, a missing season or episode defaults to 1, so season null and episode 3 prefetch
        // season 1 episode 3. Movies pass null for both.
        prefetchStreamsInBackground(
            imdbId = imdbId,
            season = if (mediaType == MediaType.TV) initialSeason ?: 1 else null,
            episode = if (mediaType == MediaType.TV) initialEpisode ?: 1 else null
        )
        return
    }
    // Reached only without a usable IMDb ID, so tvdbId is stored alone.
    if (tvdbId != null) {
        updateState(requestMediaId, requestMediaType) { it.copy(tvdbId = tvdbId) }
    }
}
