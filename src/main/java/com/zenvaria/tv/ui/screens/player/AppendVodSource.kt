/*
 * Forwards a VOD source lookup for a title or episode to the background appender, always with a
 * 15-second timeout.
 */
package com.zenvaria.tv.ui.screens.player

import com.zenvaria.tv.data.model.MediaType

internal suspend fun PlayerViewModel.appendVodSource(
    mediaType: MediaType,
    imdbId: String?,
    seasonNumber: Int?,
    episodeNumber: Int?,
) {
    appendVodSourceInBackground(
        mediaType = mediaType,
        imdbId = imdbId,
        seasonNumber = seasonNumber,
        episodeNumber = episodeNumber,
        timeoutMs = 15000L
    )
}

/**
 * This overload reads the id from currentImdbId instead of taking it as an argument, and keeps the
 * same 15-second limit.
 */
internal suspend fun PlayerViewModel.appendVodSource(mediaType: MediaType, seasonNumber: Int?, episodeNumber: Int?) {
    appendVodSourceInBackground(mediaType, currentImdbId, seasonNumber, episodeNumber, 15_000L)
}
