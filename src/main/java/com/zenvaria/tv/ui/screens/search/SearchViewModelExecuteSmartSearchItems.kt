package com.zenvaria.tv.ui.screens.search

import com.zenvaria.tv.data.model.MediaItem
import kotlinx.coroutines.coroutineScope

internal suspend fun SearchViewModel.executeSmartSearchItems(sq: SearchViewModel.SmartQuery): List<MediaItem> {
    // "Similar to X": look up the title, then fetch items similar to the first match.
    if (sq.similarTo != null) {
        // When the title search finds nothing there is no base item, so the result is an empty
        // list rather than an error.
        val base = mediaRepository.search(sq.similarTo).firstOrNull()
            ?: return emptyList()
        return mediaRepository.getSimilar(base.mediaType, base.id)
    }
    // TV genre id used by the TV, anime and combined queries
    val genreForTv = mapMovieGenreToTvGenre(sq.genreId)
    return when (sq.type) {
        // Only the movie branch uses the unmapped genre id, and every branch fetches just page 1.
        DiscoverType.MOVIES  -> mediaRepository.discoverMovies(sq.genreId, sq.sort, sq.minVotes, 1)
        DiscoverType.TV_SHOWS -> mediaRepository.discoverTv(genreForTv, sq.sort, sq.minVotes, 1)
        DiscoverType.ANIME   -> mediaRepository.discoverTv(buildAnimeGenre(genreForTv), sq.sort, sq.minVotes, 1, keywords = SearchViewModel.ANIME_KEYWORD)
        DiscoverType.ALL     -> coroutineScope { executeSmartSearchAll(sq, genreForTv) }
    }
}
