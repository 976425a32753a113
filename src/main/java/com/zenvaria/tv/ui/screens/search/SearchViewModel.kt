package com.zenvaria.tv.ui.screens.search

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zenvaria.tv.data.model.CatalogConfig
import com.zenvaria.tv.data.model.CatalogKind
import com.zenvaria.tv.data.model.CatalogPlacement
import com.zenvaria.tv.data.model.Category
import com.zenvaria.tv.data.model.MediaItem
import com.zenvaria.tv.data.model.MediaType
import com.zenvaria.tv.data.repository.CW_HIDDEN_KEY
import com.zenvaria.tv.data.repository.CW_PLACEMENT_KEY
import com.zenvaria.tv.data.repository.CatalogRepository
import com.zenvaria.tv.data.repository.ContinueWatchingHolder
import com.zenvaria.tv.data.repository.MediaRepository
import com.zenvaria.tv.data.repository.WATCHLIST_HIDDEN_KEY
import com.zenvaria.tv.data.repository.WATCHLIST_PLACEMENT_KEY
import com.zenvaria.tv.data.repository.WATCHLIST_SORT_ORDER_KEY
import com.zenvaria.tv.data.repository.WatchlistRepository
import com.zenvaria.tv.util.settingsDataStore
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import java.time.LocalDate
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** A genre filter of the discover rows (TMDB movie genre id). */
data class DiscoverGenre(val id: Int, val name: String)

/** A country filter of the discover rows; code is the original language its titles are made in. */
data class DiscoverCountry(val code: String, val name: String)

/**
 * The search tab: the typed query and its results (titles, and a row per person found), the browse
 * rows shown while the query is empty, and the discover rows of the chosen type, genre and country.
 */
data class SearchUiState(
    val query: String = "",
    val isSearching: Boolean = false,
    val hasSearched: Boolean = false,
    val isSmartSearch: Boolean = false,
    val results: List<MediaItem> = emptyList(),
    val peopleRows: List<Category> = emptyList(),
    val browseCategories: List<Category> = emptyList(),
    val isLoading: Boolean = true,
    val categories: List<Category> = emptyList(),
    val selectedType: DiscoverType = DiscoverType.ALL,
    val selectedGenre: DiscoverGenre? = null,
    val selectedCountry: DiscoverCountry? = null,
    val discoverLogoUrls: Map<String, String> = emptyMap(),
)

@HiltViewModel
class SearchViewModel @Inject constructor(
    val mediaRepository: MediaRepository,
    val catalogRepository: CatalogRepository,
    val watchlistRepository: WatchlistRepository,
    val cwHolder: ContinueWatchingHolder,
    @ApplicationContext val context: Context,
) : ViewModel() {
    /** A query read as filters: titles similar to one, or discover by type, genre, sort and vote floor. */
    data class SmartQuery(
        val similarTo: String? = null,
        val genreId: String? = null,
        val sort: String? = null,
        val minVotes: Int? = null,
        val type: DiscoverType = DiscoverType.ALL,
    )

    val _uiState = MutableStateFlow(SearchUiState())
    val uiState: StateFlow<SearchUiState> = _uiState

    var cachedSuggestionQuery: String? = null
    var cachedSuggestionResults: List<MediaItem> = emptyList()
    var cachedPeopleQuery: String? = null
    var cachedPeopleResults: List<Category> = emptyList()

    private var searchJob: Job? = null
    private var browseJob: Job? = null
    private var discoverJob: Job? = null

    init {
        viewModelScope.launch { watchlistRepository.loadWatchlist() }
        viewModelScope.launch { catalogRepository.catalogs.collect(CatalogCollector(this@SearchViewModel)) }
        viewModelScope.launch { cwHolder.cwCategory.filterNotNull().collect(CategoryCollector(this@SearchViewModel)) }
        viewModelScope.launch { watchlistRepository.watchlistItems.collect(MediaItemsCollector(this@SearchViewModel)) }
        viewModelScope.launch { PlacementFlow(context.settingsDataStore.data).collect(PlacementCollector(this@SearchViewModel)) }
        loadDiscover()
    }

    /** Searches for [query] after [debounceMs]; a blank query clears the results and the browse rows show again. */
    fun search(query: String, debounceMs: Long = 0L) {
        searchJob?.cancel()
        _uiState.value = _uiState.value.copy(query = query)
        if (query.isBlank()) {
            _uiState.value = _uiState.value.copy(
                isSearching = false, hasSearched = false, isSmartSearch = false,
                results = emptyList(), peopleRows = emptyList(),
            )
            return
        }
        searchJob = viewModelScope.launch {
            if (debounceMs > 0) delay(debounceMs)
            _uiState.value = _uiState.value.copy(isSearching = true, hasSearched = false)
            val smart = parseSmartQuery(query)
            val found = runCatching {
                withContext(Dispatchers.IO) {
                    if (smart != null) executeSmartSearchItems(smart) to emptyList() else searchResults(query)
                }
            }
            ensureActive()
            val (items, people) = found.getOrDefault(emptyList<MediaItem>() to emptyList())
            _uiState.value = _uiState.value.copy(
                isSearching = false, hasSearched = true, isSmartSearch = smart != null,
                results = items, peopleRows = people,
            )
        }
    }

    fun selectType(type: DiscoverType) = updateFilters { it.copy(selectedType = type) }
    fun selectGenre(genre: DiscoverGenre?) = updateFilters { it.copy(selectedGenre = genre) }
    fun selectCountry(country: DiscoverCountry?) = updateFilters { it.copy(selectedCountry = country) }

    private fun updateFilters(change: (SearchUiState) -> SearchUiState) {
        _uiState.value = change(_uiState.value)
        loadDiscover()
        loadBrowseCategories()
    }

    /** The discover rows (All Time Best ... Hidden Gems) of the chosen filters. */
    fun loadDiscover() {
        discoverJob?.cancel()
        _uiState.value = _uiState.value.copy(isLoading = true)
        discoverJob = viewModelScope.launch { loadDiscoverRows(_uiState.value, this@SearchViewModel) }
    }

    /**
     * The rows shown while the query is empty: continue watching and the watchlist where their
     * placement is Search, the catalogs placed on Search, then the Trending row of the chosen filters.
     */
    fun loadBrowseCategories() {
        browseJob?.cancel()
        browseJob = viewModelScope.launch {
            val rows = placedRows(
                context.settingsDataStore.data.first(), CatalogPlacement.SEARCH,
                cwHolder.cwCategory.value, watchlistRepository.watchlistItems.value,
            ).toMutableList()
            val catalogs = runCatching { catalogRepository.getCatalogs() }.getOrDefault(emptyList()).filter { !it.isHidden }
            loadBrowseCategoryRows(catalogs.filter { it.placement == CatalogPlacement.SEARCH }, catalogs, rows)
            val state = _uiState.value
            val trending = runCatching {
                withContext(Dispatchers.IO) {
                    loadTrendingRow(
                        state.selectedType, state.selectedGenre?.id?.toString(), state.selectedCountry?.code,
                        state.selectedType == DiscoverType.ANIME, LocalDate.now().toString(),
                    )
                }
            }.getOrNull()
            ensureActive()
            trending?.let { rows.add(it) }
            _uiState.value = _uiState.value.copy(browseCategories = rows)
        }
    }

    internal fun buildCollectionTileRow(rail: CatalogConfig, allCatalogs: List<CatalogConfig>): Category? = collectionTileRow(rail, allCatalogs)

    /** One discover row; Anime is TV with the anime keyword and the animation genre, All interleaves films and series. */
    suspend fun buildRow(
        name: String,
        type: DiscoverType,
        genreId: String?,
        sort: String,
        minVotes: Int,
        originalLanguage: String?,
        isAnime: Boolean,
        page: Int,
        dateFrom: String? = null,
        dateTo: String? = null,
    ): Category = coroutineScope {
        val tvGenre = mapMovieGenreToTvGenre(genreId)
        val items = when {
            isAnime -> mediaRepository.discoverTv(
                buildAnimeGenre(tvGenre), sort, minVotes, page, originalLanguage,
                releaseDateLte = dateTo, releaseDateGte = dateFrom, keywords = ANIME_KEYWORD,
            )
            type == DiscoverType.MOVIES ->
                BuildRowMoviesFetch(this@SearchViewModel, genreId, sort, minVotes, page, originalLanguage, dateTo, dateFrom).invoke()
            type == DiscoverType.TV_SHOWS ->
                BuildRowTvFetch(this@SearchViewModel, tvGenre, sort, minVotes, page, originalLanguage, dateTo, dateFrom).invoke()
            else -> {
                val movies = async { BuildRowMoviesFetch(this@SearchViewModel, genreId, sort, minVotes, page, originalLanguage, dateTo, dateFrom).invoke() }
                val shows = async { BuildRowTvFetch(this@SearchViewModel, tvGenre, sort, minVotes, page, originalLanguage, dateTo, dateFrom).invoke() }
                interleave(movies.await(), shows.await())
            }
        }
        Category(id = "discover_" + name.lowercase().replace(' ', '_'), title = name, items = items)
    }

    /** Films and series of a smart query with no type, fetched together and interleaved. */
    suspend fun CoroutineScope.executeSmartSearchAll(sq: SmartQuery, tvGenre: String?): List<MediaItem> =
        SmartSearchItems(this@SearchViewModel, sq, tvGenre).invoke(this)

    /** a1, b1, a2, b2 ... then the rest of the longer list; a title in both is kept once. */
    fun interleave(a: List<MediaItem>, b: List<MediaItem>): List<MediaItem> =
        (0 until maxOf(a.size, b.size))
            .flatMap { i -> listOfNotNull(a.getOrNull(i), b.getOrNull(i)) }
            .distinctBy { "${it.mediaType}_${it.id}" }

    /** Titles equal to the query first, then those starting with it, then those containing it, then the rest. */
    fun sortResults(query: String, results: List<MediaItem>): List<MediaItem> {
        val q = query.trim()
        return results.sortedBy { item ->
            when {
                item.title.equals(q, ignoreCase = true) -> 0
                item.title.startsWith(q, ignoreCase = true) -> 1
                item.title.contains(q, ignoreCase = true) -> 2
                else -> 3
            }
        }
    }

    /** TV has no action, adventure, science fiction, fantasy or war genres of its own: they map to the combined ones. */
    fun mapMovieGenreToTvGenre(genreId: String?): String? = when (genreId) {
        "28", "12" -> "10759"
        "878", "14" -> "10765"
        "10752" -> "10768"
        else -> genreId
    }

    fun buildAnimeGenre(tvGenre: String?): String = if (tvGenre == null) ANIMATION_GENRE else "$ANIMATION_GENRE,$tvGenre"

    /**
     * Reads a query made only of filter words: "similar to X" / "like X", a type (movies, shows,
     * anime), a genre, a sort (best, popular, new) and "N votes". Any other word makes it a plain
     * title search (null).
     */
    fun parseSmartQuery(query: String): SmartQuery? {
        val text = query.trim().lowercase()
        SIMILAR.matchEntire(text)?.let { return SmartQuery(similarTo = it.groupValues[1].trim()) }
        var rest = " $text "
        var minVotes: Int? = null
        VOTES.find(rest)?.let { minVotes = it.groupValues[1].toInt(); rest = rest.replace(it.value, " ") }
        var genre: String? = null
        GENRES.entries.firstOrNull { " ${it.key} " in rest }?.let { genre = it.value.toString(); rest = rest.replace(" ${it.key} ", " ") }
        val words = rest.split(' ').filter { it.isNotBlank() }
        var type = DiscoverType.ALL
        var sort: String? = null
        for (word in words) {
            when (word) {
                "anime" -> type = DiscoverType.ANIME
                "movie", "movies", "film", "films" -> type = DiscoverType.MOVIES
                "show", "shows", "series", "tv" -> type = DiscoverType.TV_SHOWS
                "best", "top", "rated", "highest" -> sort = "vote_average.desc"
                "popular", "trending" -> sort = "popularity.desc"
                "new", "newest", "latest", "recent" -> sort = "primary_release_date.desc"
                in FILLER -> Unit
                else -> return null
            }
        }
        if (genre == null && type == DiscoverType.ALL && sort == null && minVotes == null) return null
        return SmartQuery(genreId = genre, sort = sort ?: "popularity.desc", minVotes = minVotes, type = type)
    }

    companion object {
        const val ANIME_KEYWORD = "210024"
        private const val ANIMATION_GENRE = "16"
        private val SIMILAR = Regex("(?:similar to|like|more like)\\s+(.+)")
        private val VOTES = Regex("(?:at least|min(?:imum)?)?\\s*(\\d+)\\+?\\s*votes?")
        private val FILLER = setOf("with", "and", "the", "of", "a", "all", "time", "votes")
        private val GENRES = linkedMapOf(
            "science fiction" to 878, "sci-fi" to 878, "action" to 28, "adventure" to 12, "animation" to 16,
            "comedy" to 35, "comedies" to 35, "crime" to 80, "documentary" to 99, "drama" to 18, "dramas" to 18,
            "family" to 10751, "fantasy" to 14, "history" to 36, "horror" to 27, "music" to 10402,
            "mystery" to 9648, "romance" to 10749, "thriller" to 53, "thrillers" to 53, "war" to 10752, "western" to 37,
        )
    }
}

/** A collection rail as a row of its collections' tiles ("collection:<catalog id>"); null when it has none. */
internal fun collectionTileRow(rail: CatalogConfig, catalogs: List<CatalogConfig>): Category? {
    val group = rail.collectionGroup ?: rail.id
    val tiles = catalogs.filter { it.kind == CatalogKind.COLLECTION && it.collectionGroup == group }.map { member ->
        MediaItem(id = member.id.hashCode(), title = member.title, mediaType = MediaType.MOVIE, status = "collection:${member.id}")
    }
    return if (tiles.isEmpty()) null else Category("collection_row_$group", rail.title, tiles)
}

/**
 * Continue watching and the watchlist where their placement settings put them on [placement] (the
 * watchlist after continue watching, moved by its sort order); hidden or empty rows are left out.
 */
internal fun placedRows(prefs: Preferences, placement: CatalogPlacement, cw: Category?, watchlist: List<MediaItem>): List<Category> {
    val rows = mutableListOf<Category>()
    cw?.takeIf { prefs[CW_PLACEMENT_KEY] == placement.name && prefs[CW_HIDDEN_KEY] != true && it.items.isNotEmpty() }
        ?.let { rows.add(it) }
    if (watchlist.isNotEmpty() && prefs[WATCHLIST_PLACEMENT_KEY] == placement.name && prefs[WATCHLIST_HIDDEN_KEY] != true) {
        val offset = prefs[WATCHLIST_SORT_ORDER_KEY]?.toIntOrNull() ?: 0
        rows.add((rows.size + offset).coerceIn(0, rows.size), Category("my_watchlist", "My Watchlist", watchlist))
    }
    return rows
}

/** After the discover rows arrive, their title logos are looked up. */
internal fun loadDiscoverRowDetails(categories: List<Category>, model: SearchViewModel) = model.loadDiscoverLogos(categories)
