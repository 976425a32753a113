/*
 * Starts a background append of home server sources for the details screen, passing the caller's
 * request and media through unchanged.
 */
package com.zenvaria.tv.ui.screens.details

import com.zenvaria.tv.data.model.MediaType

private suspend fun appendHomeServerSources(
    model: DetailsViewModel,
    resolvedImdbId: String,
    season: Int?,
    episode: Int?,
    requestId: Long,
    mediaType: MediaType,
    mediaId: Int,
) {
    // The timeout is fixed at 5 seconds here.
    model.appendHomeServerSourcesInBackground(
        imdbId = resolvedImdbId,
        season = season,
        episode = episode,
        timeoutMsOverride = 5000L,
        requestId = requestId,
        mediaType = mediaType,
        mediaId = mediaId,
    )
}
