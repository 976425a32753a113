/*
 * Loads one season's episodes from the repository. Unlike the other lookups here, repository
 * exceptions reach the caller.
 */
package com.zenvaria.tv.ui.screens.details

import com.zenvaria.tv.data.model.Episode

internal suspend fun DetailsViewModel.fetchSeasonEpisodes(mediaId: Int, seasonToLoad: Int): List<Episode> {
    return mediaRepository.getSeasonEpisodes(mediaId, seasonToLoad)
}
