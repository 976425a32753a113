package com.zenvaria.tv.ui.screens.player

import com.zenvaria.tv.data.model.MediaType

internal suspend fun PlayerViewModel.appendHomeServerSources(
    mediaType: MediaType,
    imdbId: String?,
    seasonNumber: Int?,
    episodeNumber: Int?,
) {
    // Home server sources get a fixed 5000 ms timeout, a third of the VOD one.
    appendHomeServerSourcesInBackground(
        mediaType = mediaType,
        imdbId = imdbId,
        seasonNumber = seasonNumber,
        episodeNumber = episodeNumber,
        timeoutMs = 5000L
    )
}
