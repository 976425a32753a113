package com.zenvaria.tv.ui.screens.player

import com.zenvaria.tv.data.model.MediaType

internal suspend fun PlayerViewModel.appendHomeServerSources(mediaType: MediaType, seasonNumber: Int?, episodeNumber: Int?) {
    // Reads currentImdbId as it stands now, so it is null until resolveImdbId or loadSubtitles has
    // set it.
    appendHomeServerSourcesInBackground(mediaType, currentImdbId, seasonNumber, episodeNumber, 5_000L)
}
