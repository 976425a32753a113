/*
 * Builds the Discover screen's list of rows and publishes it as state. On creation it loads the
 * watchlist and reruns load whenever the watchlist, the settings or the catalogs change. Each load
 * cancels the one before it, so only the newest build writes state. Rows go in a fixed order: the
 * placed rows, then one tile row per visible Discover collection rail, then the TMDB home
 * categories, which are cached after the first fetch that succeeds.
 */
package com.zenvaria.tv.ui.screens.discover

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zenvaria.tv.data.model.CatalogKind
import com.zenvaria.tv.data.model.CatalogPlacement
import com.zenvaria.tv.data.model.Category
import com.zenvaria.tv.data.model.MediaItem
import com.zenvaria.tv.data.model.MediaType
import com.zenvaria.tv.data.repository.CatalogRepository
import com.zenvaria.tv.data.repository.ContinueWatchingHolder
import com.zenvaria.tv.data.repository.MediaRepository
import com.zenvaria.tv.data.repository.WatchlistRepository
import com.zenvaria.tv.ui.screens.search.collectionTileRow
import com.zenvaria.tv.ui.screens.search.placedRows
import com.zenvaria.tv.util.settingsDataStore
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/** Where focus is on the Discover screen: the rows or the top bar. */
enum class DiscoverFocusZone { ROWS, TOPBAR }

/**
 * Discover rows: continue watching and the watchlist where their placement is Discover, the
 * collection rails of the catalogs placed on Discover (one tile per collection), then the TMDB rows.
 */
@HiltViewModel
class DiscoverViewModel @Inject constructor(
    @ApplicationContext val context: Context,
    val mediaRepository: MediaRepository,
    val catalogRepository: CatalogRepository,
    val watchlistRepository: WatchlistRepository,
    val cwHolder: ContinueWatchingHolder,
) : ViewModel() {
    private val _uiState = MutableStateFlow(DiscoverUiState())
    val uiState: StateFlow<DiscoverUiState> = _uiState
    /**
     * Null means the rows were never fetched or the last fetch failed, so the next load tries
     * again.
     */
    private var tmdbRows: List<Category>? = null
    private var loadJob: Job? = null

    init {
        viewModelScope.launch { watchlistRepository.loadWatchlist() }
        viewModelScope.launch {
            // combine emits only after each of the three flows has emitted once, then on any later
            // change; the values are dropped because load reads them again itself.
            combine(watchlistRepository.watchlistItems, context.settingsDataStore.data, catalogRepository.catalogs) { _, _, _ -> Unit }
                .collect { load() }
        }
    }

    fun load() {
        // Cancelling here keeps an older load that finishes late from overwriting a newer state.
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            val rows = placedRows(
                context.settingsDataStore.data.first(), CatalogPlacement.DISCOVER,
                cwHolder.cwCategory.value, watchlistRepository.watchlistItems.value,
            ).toMutableList()
            // The hidden catalogs are removed before the rail filter runs, and this filtered list
            // is also the one that collectionTileRow receives.
            val catalogs = catalogRepository.getCatalogs().filter { !it.isHidden }
            // mapNotNullTo appends to rows, so a rail for which collectionTileRow returns null
            // adds no row.
            catalogs.filter { it.placement == CatalogPlacement.DISCOVER && it.kind == CatalogKind.COLLECTION_RAIL }
                .mapNotNullTo(rows) { rail -> collectionTileRow(rail, catalogs) }
            // If the fetch fails, the result is null and nothing is cached, so this load has no
            // TMDB rows and the next load fetches again.
            val tmdb = tmdbRows ?: runCatching { mediaRepository.getHomeCategories() }.getOrNull()?.also { tmdbRows = it }
            rows.addAll(tmdb.orEmpty())
            // The error shows only when every source gave no rows; isLoading becomes false either
            // way.
            _uiState.value = DiscoverUiState(
                isLoading = false,
                categories = rows,
                error = if (rows.isEmpty()) "Nothing to discover right now" else null,
            )
        }
    }
}
