package com.zenvaria.tv.ui.screens.search

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.tv.material3.Text
import com.zenvaria.tv.data.model.Category
import com.zenvaria.tv.data.model.MediaItem
import com.zenvaria.tv.data.model.MediaType
import com.zenvaria.tv.data.model.Profile
import com.zenvaria.tv.ui.components.AppTopBar
import com.zenvaria.tv.ui.components.SidebarItem
import com.zenvaria.tv.ui.components.appTopBarContentTopInset
import com.zenvaria.tv.ui.theme.XadarrTheme
import com.zenvaria.tv.ui.theme.pink
import com.zenvaria.tv.util.LocalDeviceType

private val GENRE_FILTERS = listOf(
    DiscoverGenre(28, "Action"), DiscoverGenre(35, "Comedy"), DiscoverGenre(18, "Drama"),
    DiscoverGenre(27, "Horror"), DiscoverGenre(878, "Sci-Fi"), DiscoverGenre(9648, "Mystery"),
)
private val COUNTRY_FILTERS = listOf(
    DiscoverCountry("en", "USA / UK"), DiscoverCountry("ko", "Korea"), DiscoverCountry("ja", "Japan"),
    DiscoverCountry("hi", "India"), DiscoverCountry("fr", "France"), DiscoverCountry("es", "Spain"),
)

/** A card's title line. */
internal fun buildCardTitle(item: MediaItem): String = item.title

/** A card's second line: year and kind. */
internal fun buildCardSubtitle(item: MediaItem): String =
    listOf(item.year, if (item.mediaType == MediaType.MOVIE) "Movie" else "Series").filter { it.isNotBlank() }.joinToString(" · ")

/**
 * Search tab: a query field over type, genre and country filters. An empty query shows the browse
 * and discover rows; a query shows its titles and a row per person found.
 */
@Composable
fun SearchScreen(
    viewModel: SearchViewModel = hiltViewModel(),
    currentProfile: Profile? = null,
    onNavigateToDetails: (MediaType, Int) -> Unit = { _, _ -> },
    onNavigateToCollection: (String) -> Unit = {},
    onNavigateToHome: () -> Unit = {},
    onNavigateToDiscover: () -> Unit = {},
    onNavigateToTv: () -> Unit = {},
    onNavigateToCameras: () -> Unit = {},
    onNavigateToSettings: () -> Unit = {},
    onSwitchProfile: () -> Unit = {},
) {
    val uiState by viewModel.uiState.collectAsState()
    val isTouchDevice = LocalDeviceType.current.isTouchDevice()
    val onItemClick: (MediaItem) -> Unit = { item ->
        val status = item.status.orEmpty()
        if (status.startsWith("collection:")) onNavigateToCollection(status.removePrefix("collection:"))
        else onNavigateToDetails(item.mediaType, item.id)
    }
    val filters = DiscoverType.entries.map { type ->
        DiscoverQuickFilter("type_${type.name}", type.label, uiState.selectedType == type) { viewModel.selectType(type) }
    } + GENRE_FILTERS.map { genre ->
        val selected = uiState.selectedGenre == genre
        DiscoverQuickFilter("genre_${genre.id}", genre.name, selected) { viewModel.selectGenre(if (selected) null else genre) }
    } + COUNTRY_FILTERS.map { country ->
        val selected = uiState.selectedCountry == country
        DiscoverQuickFilter("country_${country.code}", country.name, selected) { viewModel.selectCountry(if (selected) null else country) }
    }

    Box(modifier = Modifier.fillMaxSize().background(XadarrTheme.colors.backgroundDark)) {
        Column(modifier = Modifier.fillMaxSize().padding(top = if (isTouchDevice) 16.dp else appTopBarContentTopInset)) {
            OutlinedTextField(
                value = uiState.query,
                onValueChange = { viewModel.search(it, debounceMs = 300) },
                label = { androidx.compose.material3.Text("Search movies, shows, people") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 48.dp).testTag("search_input"),
            )
            LazyRow(
                contentPadding = PaddingValues(horizontal = 48.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                items(filters, key = { it.key }) { filter ->
                    FilterChip(
                        selected = filter.isSelected,
                        onClick = filter.onSelect,
                        label = { androidx.compose.material3.Text(filter.label) },
                    )
                }
            }
            when {
                uiState.query.isBlank() -> SearchRows(
                    rows = (uiState.browseCategories + uiState.categories).filter { it.items.isNotEmpty() },
                    logoUrls = uiState.discoverLogoUrls,
                    onItemClick = onItemClick,
                    isTouchDevice = isTouchDevice,
                    loading = uiState.isLoading && uiState.categories.isEmpty(),
                )
                uiState.isSearching || !uiState.hasSearched -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = pink)
                }
                uiState.results.isEmpty() && uiState.peopleRows.isEmpty() -> Box(
                    modifier = Modifier.fillMaxSize().testTag("search_empty"),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(text = "No results for \"${uiState.query}\"", fontSize = 16.sp, color = Color.White.copy(alpha = 0.6f))
                }
                else -> SearchRows(
                    rows = listOfNotNull(
                        Category("search_results", if (uiState.isSmartSearch) "Smart results" else "Results", uiState.results)
                            .takeIf { it.items.isNotEmpty() },
                    ) + uiState.peopleRows.map { it.copy(title = "${it.title} · Known for") },
                    logoUrls = uiState.discoverLogoUrls,
                    onItemClick = onItemClick,
                    isTouchDevice = isTouchDevice,
                    loading = false,
                )
            }
        }
        if (!isTouchDevice) {
            AppTopBar(
                selectedItem = SidebarItem.SEARCH,
                isSidebarFocused = false,
                focusedIndex = -1,
                profile = currentProfile,
                onSelect = { item ->
                    when (item) {
                        null -> onSwitchProfile()
                        SidebarItem.HOME -> onNavigateToHome()
                        SidebarItem.SEARCH -> Unit
                        SidebarItem.DISCOVER -> onNavigateToDiscover()
                        SidebarItem.TV -> onNavigateToTv()
                        SidebarItem.CAMERAS -> onNavigateToCameras()
                        SidebarItem.SETTINGS -> onNavigateToSettings()
                    }
                },
            )
        }
    }
}

@Composable
private fun SearchRows(
    rows: List<Category>,
    logoUrls: Map<String, String>,
    onItemClick: (MediaItem) -> Unit,
    isTouchDevice: Boolean,
    loading: Boolean,
) {
    if (loading && rows.isEmpty()) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = pink) }
        return
    }
    LazyColumn(
        modifier = Modifier.fillMaxSize().testTag("search_rows"),
        contentPadding = PaddingValues(bottom = 120.dp),
    ) {
        items(rows, key = { it.id }) { category ->
            Column(modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp)) {
                Text(
                    text = category.title,
                    color = Color.White.copy(alpha = 0.9f),
                    fontSize = 14.sp,
                    modifier = Modifier.padding(start = 48.dp, top = 12.dp, bottom = 8.dp),
                )
                val items = category.items
                val content = RowItemContent(items, false, -1, 200f, false, logoUrls, onItemClick, isTouchDevice)
                LazyRow(
                    contentPadding = PaddingValues(horizontal = 48.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    items(
                        count = items.size,
                        key = ItemKeyLambda({ _, item -> "${item.mediaType}_${item.id}" }, items),
                        contentType = ItemContentTypeLambda(items),
                    ) { index -> content.Content(this, index) }
                }
            }
        }
    }
}
