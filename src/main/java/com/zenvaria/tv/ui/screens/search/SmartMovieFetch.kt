/*
 * Fetches the first page of movies matching a smart query's genre, sort and minimum vote count.
 */
package com.zenvaria.tv.ui.screens.search

import com.zenvaria.tv.data.model.MediaItem

class SmartMovieFetch(
    private val viewModel: SearchViewModel,
    private val sq: SearchViewModel.SmartQuery
) {
    /**
     * Language and date bounds are left out, so discoverMovies' defaults apply.
     */
    suspend fun invoke(): List<MediaItem> = viewModel.mediaRepository.discoverMovies(
        genreId = sq.genreId,
        sortBy = sq.sort,
        minVoteCount = sq.minVotes,
        page = 1
    )
}
