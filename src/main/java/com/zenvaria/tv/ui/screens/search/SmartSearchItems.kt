/*
 * Combines a smart query's movie fetch and its TV fetch, which takes a separately supplied TV
 * genre, into one list.
 */
package com.zenvaria.tv.ui.screens.search

import com.zenvaria.tv.data.model.MediaItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

/** Fetches movies and TV shows in parallel and interleaves the results. */
class SmartSearchItems(
    private val viewModel: SearchViewModel,
    private val sq: SearchViewModel.SmartQuery,
    private val tvGenre: String?
) {
    suspend fun invoke(scope: CoroutineScope): List<MediaItem> {
        // Both requests start before either is awaited, so they run concurrently in the caller's
        // scope.
        val movies = scope.async { SmartMovieFetch(viewModel, sq).invoke() }
        val shows = scope.async { SmartTvFetch(viewModel, tvGenre, sq).invoke() }
        return viewModel.interleave(movies.await(), shows.await())
    }
}
