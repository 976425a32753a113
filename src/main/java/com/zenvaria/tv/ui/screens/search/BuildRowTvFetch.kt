/*
 * Holds one browse row's TV filters and page, then forwards them unchanged to the repository's TV
 * discovery when invoked.
 */
package com.zenvaria.tv.ui.screens.search

import com.zenvaria.tv.data.model.MediaItem

class BuildRowTvFetch(
    private val viewModel: SearchViewModel,
    private val tvGenre: String?,
    private val sort: String?,
    private val minVotes: Int?,
    private val page: Int,
    private val lang: String?,
    private val releaseDateLte: String?,
    private val releaseDateGte: String?
) {
    /**
     * Positional arguments must follow discoverTv's parameter order; only the date bounds are
     * named.
     */
    suspend fun invoke(): List<MediaItem> = viewModel.mediaRepository.discoverTv(
        tvGenre, sort, minVotes, page, lang,
        releaseDateLte = releaseDateLte, releaseDateGte = releaseDateGte
    )
}
