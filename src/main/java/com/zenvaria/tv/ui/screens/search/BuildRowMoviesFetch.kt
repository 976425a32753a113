/*
 * Holds one browse row's movie filters and page, then forwards them to the repository's movie
 * discovery when invoked.
 */
package com.zenvaria.tv.ui.screens.search

import com.zenvaria.tv.data.model.MediaItem

class BuildRowMoviesFetch(
    private val viewModel: SearchViewModel,
    private val movieGenre: String?,
    private val sort: String?,
    private val minVotes: Int?,
    private val page: Int,
    private val lang: String?,
    private val releaseDateLte: String?,
    private val releaseDateGte: String?
) {
    /**
     * The first five arguments are positional, so their order must match discoverMovies.
     */
    suspend fun invoke(): List<MediaItem> = viewModel.mediaRepository.discoverMovies(
        movieGenre, sort, minVotes, page, lang,
        releaseDateLte = releaseDateLte, releaseDateGte = releaseDateGte
    )
}
