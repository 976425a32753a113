/*
 * Forwards a home-server source lookup for a title or episode to the background appender, always
 * with a 5-second timeout.
 */
package com.zenvaria.tv.ui.screens.player

import com.zenvaria.tv.data.model.MediaType

internal suspend fun PlayerViewModel.appendHomeServerSources(
    mediaType: MediaType,
    imdbId: String?,
    seasonNumber: Int?,
    episodeNumber: Int?,
) {
    appendHomeServerSourcesInBackground(
        mediaType = mediaType,
        imdbId = imdbId,
        seasonNumber = seasonNumber,
        episodeNumber = episodeNumber,
        timeoutMs = 5000L
    )
}

/**
 * This overload reads the id from currentImdbId instead of taking it as an argument, and keeps the
 * same 5-second limit.
 */
internal suspend fun PlayerViewModel.appendHomeServerSources(mediaType: MediaType, seasonNumber: Int?, episodeNumber: Int?) {
    appendHomeServerSourcesInBackground(mediaType, currentImdbId, seasonNumber, episodeNumber, 5_000L)
}
