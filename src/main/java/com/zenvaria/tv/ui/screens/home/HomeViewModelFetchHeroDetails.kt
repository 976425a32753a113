/*
 * Loads full details for a hero item, picking the movie or TV lookup by its media type.
 */
package com.zenvaria.tv.ui.screens.home

import com.zenvaria.tv.data.model.MediaItem
import com.zenvaria.tv.data.model.MediaType

internal suspend fun HomeViewModel.fetchHeroDetails(sourceItem: MediaItem): MediaItem? {
        // Any exception from either lookup becomes a null result.
        return runCatching {
            if (sourceItem.mediaType == MediaType.MOVIE) {
                mediaRepository.getMovieDetails(sourceItem.id)
            } else {
                mediaRepository.getTvDetails(sourceItem.id)
            }
        }.getOrNull()
    }
