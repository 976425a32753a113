/*
 * Fetches skip intervals only for a TV episode that has both a season number and an episode
 * number.
 */
package com.zenvaria.tv.ui.screens.player

import com.zenvaria.tv.data.model.MediaType

internal fun PlayerViewModel.fetchSkipIntervalsIfEpisode(
    mediaType: MediaType,
    imdbId: String?,
    seasonNumber: Int?,
    episodeNumber: Int?,
) {
    // Movies, and episodes missing either number, return here without a request.
    if (mediaType != MediaType.TV || seasonNumber == null || episodeNumber == null) return
    fetchSkipIntervals(imdbId = imdbId, season = seasonNumber, episode = episodeNumber)
}
