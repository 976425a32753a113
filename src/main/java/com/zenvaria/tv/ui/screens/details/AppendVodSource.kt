/*
 * Starts a background VOD source append with a timeout chosen by media type.
 */
package com.zenvaria.tv.ui.screens.details

import com.zenvaria.tv.data.model.MediaType

internal suspend fun appendVodSource(
    model: DetailsViewModel,
    resolvedImdbId: String,
    season: Int?,
    episode: Int?,
    requestId: Long,
    mediaType: MediaType,
    mediaId: Int,
) {
    // Uses the model's current media type, not the mediaType argument: a movie gets 30 s, anything
    // else 45 s.
    val vodTimeout = if (model.currentMediaType == MediaType.MOVIE) 30000L else 45_000L
    model.appendVodSourceInBackground(
        imdbId = resolvedImdbId,
        season = season,
        episode = episode,
        timeoutMsOverride = vodTimeout,
        requestId = requestId,
        mediaType = mediaType,
        mediaId = mediaId,
    )
}
