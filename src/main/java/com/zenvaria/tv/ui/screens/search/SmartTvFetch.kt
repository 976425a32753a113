/*
 * Fetches the first page of TV shows for a smart query, using a caller-supplied TV genre instead
 * of the query's genre id.
 */
package com.zenvaria.tv.ui.screens.search

import com.zenvaria.tv.data.model.MediaItem

class SmartTvFetch(
    private val viewModel: SearchViewModel,
    private val tvGenre: String?,
    private val sq: SearchViewModel.SmartQuery
) {
    suspend fun invoke(): List<MediaItem> = viewModel.mediaRepository.discoverTv(
        genreId = tvGenre, sortBy = sq.sort, minVoteCount = sq.minVotes, page = 1
    )
}
