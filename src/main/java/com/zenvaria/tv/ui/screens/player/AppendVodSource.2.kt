package com.zenvaria.tv.ui.screens.player

import com.zenvaria.tv.data.model.MediaType

internal suspend fun PlayerViewModel.appendVodSource(mediaType: MediaType, seasonNumber: Int?, episodeNumber: Int?) {
    // Reads currentImdbId as it stands now, so it is null until resolveImdbId or loadSubtitles has
    // set it.
    appendVodSourceInBackground(mediaType, currentImdbId, seasonNumber, episodeNumber, 15_000L)
}
