/*
 * Renders the search tab from the view model's state: a query field, a row of filter chips, and
 * below them either the browse and discover rows, a spinner, a no-results message or the search
 * rows. The rows list is worked out once per recomposition and shared by the field's key handler
 * and the row list. Focus moves between the field and the rows through two FocusRequesters and
 * focusZone, which only decides whether the rows draw a focused card. SearchRows keeps its own row
 * and card cursor, handles D-pad keys itself, and scrolls the column and the current row to follow
 * the cursor. On non-touch devices a top bar drawn over the content sends its selections to the
 * navigation callbacks.
 */
package com.zenvaria.tv.ui.screens.search

import android.os.SystemClock
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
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
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalDensity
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

/**
 * Each chip is keyed "genre_<id>", and it shows as selected by data-class equality with
 * selectedGenre, so both the id and the name must match.
 */
private val GENRE_FILTERS = listOf(
    DiscoverGenre(28, "Action"), DiscoverGenre(35, "Comedy"), DiscoverGenre(18, "Drama"),
    DiscoverGenre(27, "Horror"), DiscoverGenre(878, "Sci-Fi"), DiscoverGenre(9648, "Mystery"),
)
/**
 * Chip keys are "country_<code>", so codes must stay unique within this list or the chip row's
 * keys collide.
 */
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
    // Each new state recomposes the screen and rebuilds filters, rows and both branches below.
    val uiState by viewModel.uiState.collectAsState()
    // This flag picks the top inset, whether the field takes focus at start, and whether the top
    // bar is shown.
    val isTouchDevice = LocalDeviceType.current.isTouchDevice()
    // Collection tiles carry their target in status. For example, "collection:abc" opens
    // collection "abc". A null status becomes "" and leads to the details screen.
    val onItemClick: (MediaItem) -> Unit = { item ->
        val status = item.status.orEmpty()
        if (status.startsWith("collection:")) onNavigateToCollection(status.removePrefix("collection:"))
        else onNavigateToDetails(item.mediaType, item.id)
    }
    // Type chips always select their type. Genre and country chips toggle, so tapping a selected
    // one passes null. The type_, genre_ and country_ prefixes keep keys from different groups
    // apart in the chip row.
    val filters = DiscoverType.entries.map { type ->
        DiscoverQuickFilter("type_${type.name}", type.label, uiState.selectedType == type) { viewModel.selectType(type) }
    } + GENRE_FILTERS.map { genre ->
        val selected = uiState.selectedGenre == genre
        DiscoverQuickFilter("genre_${genre.id}", genre.name, selected) { viewModel.selectGenre(if (selected) null else genre) }
    } + COUNTRY_FILTERS.map { country ->
        val selected = uiState.selectedCountry == country
        DiscoverQuickFilter("country_${country.code}", country.name, selected) { viewModel.selectCountry(if (selected) null else country) }
    }

    val focusZone = remember { mutableStateOf(FocusZone.SEARCH_INPUT) }
    val fieldFocus = remember { FocusRequester() }
    val resultsFocus = remember { FocusRequester() }
    // A blank query shows the browse rows first, then the discover rows, with empty rows dropped.
    // While searching, or before the first result arrives, the list is empty, so Down in the field
    // does nothing. Otherwise the results row comes first (left out when empty), followed by one
    // row per person.
    val rows = when {
        uiState.query.isBlank() -> (uiState.browseCategories + uiState.categories).filter { it.items.isNotEmpty() }
        uiState.isSearching || !uiState.hasSearched -> emptyList()
        else -> listOfNotNull(
            Category("search_results", if (uiState.isSmartSearch) "Smart results" else "Results", uiState.results)
                .takeIf { it.items.isNotEmpty() },
        ) + uiState.peopleRows.map { it.copy(title = "${it.title} · Known for") }
    }
    // Only non-touch devices take focus at start. runCatching absorbs the throw that requestFocus
    // gives when the requester is not yet attached.
    LaunchedEffect(Unit) { if (!isTouchDevice) runCatching { fieldFocus.requestFocus() } }
    // Passed to SearchRows as onExit. The trailing Unit gives the lambda the () -> Unit type.
    val toField = {
        focusZone.value = FocusZone.SEARCH_INPUT
        runCatching { fieldFocus.requestFocus() }
        Unit
    }

    Box(modifier = Modifier.fillMaxSize().background(XadarrTheme.colors.backgroundDark)) {
        Column(modifier = Modifier.fillMaxSize().padding(top = if (isTouchDevice) 16.dp else appTopBarContentTopInset)) {
            OutlinedTextField(
                value = uiState.query,
                onValueChange = { viewModel.search(it, debounceMs = 300) },
                label = { androidx.compose.material3.Text("Search movies, shows, people") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 48.dp).testTag("search_input")
                    .focusRequester(fieldFocus)
                    .onPreviewKeyEvent {
                        // As a preview handler this runs before the text field sees the key.
                        // Returning false for anything other than a Down press with rows to show
                        // leaves the key to the field.
                        if (it.type != KeyEventType.KeyDown || it.key != Key.DirectionDown || rows.isEmpty()) return@onPreviewKeyEvent false
                        focusZone.value = FocusZone.RESULTS
                        runCatching { resultsFocus.requestFocus() }
                        true
                    },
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
                // The spinner flag is true only while discover is loading with no discover rows
                // yet. SearchRows shows the spinner only if rows is also empty.
                uiState.query.isBlank() -> SearchRows(
                    rows = rows,
                    logoUrls = uiState.discoverLogoUrls,
                    onItemClick = onItemClick,
                    isTouchDevice = isTouchDevice,
                    loading = uiState.isLoading && uiState.categories.isEmpty(),
                    focused = focusZone.value == FocusZone.RESULTS,
                    focusRequester = resultsFocus,
                    onExit = toField,
                )
                // Shown whenever isSearching is true or hasSearched is false, the same condition
                // that empties rows above.
                uiState.isSearching || !uiState.hasSearched -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = pink)
                }
                // Both lists are empty, so rows would have nothing to show.
                uiState.results.isEmpty() && uiState.peopleRows.isEmpty() -> Box(
                    modifier = Modifier.fillMaxSize().testTag("search_empty"),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(text = "No results for \"${uiState.query}\"", fontSize = 16.sp, color = Color.White.copy(alpha = 0.6f))
                }
                else -> SearchRows(
                    rows = rows,
                    logoUrls = uiState.discoverLogoUrls,
                    onItemClick = onItemClick,
                    isTouchDevice = isTouchDevice,
                    loading = false,
                    focused = focusZone.value == FocusZone.RESULTS,
                    focusRequester = resultsFocus,
                    onExit = toField,
                )
            }
        }
        // Drawn after the Column inside the Box, so it sits on top of the content.
        if (!isTouchDevice) {
            AppTopBar(
                selectedItem = SidebarItem.SEARCH,
                isSidebarFocused = false,
                focusedIndex = -1,
                profile = currentProfile,
                onSelect = { item ->
                    when (item) {
                        // A null selection switches profile. SEARCH does nothing because this tab
                        // is already open.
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

/**
 * Draws the rows as a LazyColumn of LazyRows with one focusable column that receives all keys. The
 * currentRow and currentItem indices pick the card drawn as focused, the card that Enter opens and
 * the card scrolled into view.
 */
@Composable
private fun SearchRows(
    rows: List<Category>,
    logoUrls: Map<String, String>,
    onItemClick: (MediaItem) -> Unit,
    isTouchDevice: Boolean,
    loading: Boolean,
    focused: Boolean,
    focusRequester: FocusRequester,
    onExit: () -> Unit,
) {
    // While loading with nothing to show, only the spinner is drawn and no cursor state is
    // created.
    if (loading && rows.isEmpty()) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = pink) }
        return
    }
    // The D-pad cursor: a row and a card in it, drawn through the cards' focused look.
    val currentRow = remember { mutableIntStateOf(0) }
    val currentItem = remember { mutableIntStateOf(0) }
    val lastNavEventTime = remember { mutableLongStateOf(0L) }
    // The cursor survives changes to rows, so it is clamped on every read. For example, a stored
    // row of 5 with 3 rows gives 2. An empty or missing row gives a size of 0 or 1, which
    // coerceAtLeast turns into card 0.
    val rowIndex = currentRow.intValue.coerceIn(0, (rows.size - 1).coerceAtLeast(0))
    val itemIndex = currentItem.intValue.coerceIn(0, ((rows.getOrNull(rowIndex)?.items?.size ?: 1) - 1).coerceAtLeast(0))
    val listState = rememberLazyListState()
    // The column scrolls to the cursor's row only while the rows hold focus.
    LaunchedEffect(rowIndex, focused) { if (focused && rowIndex < rows.size) listState.animateScrollToItem(rowIndex) }
    // Each move records its time, and that time is passed to the row scroll effect below.
    val moveTo: (Int, Int) -> Unit = { row, item ->
        currentRow.intValue = row
        currentItem.intValue = item
        lastNavEventTime.longValue = SystemClock.elapsedRealtime()
    }
    val keyHandler = Modifier.onKeyEvent { event ->
        val rowSize = rows.getOrNull(rowIndex)?.items?.size ?: 0
        // Enter-type keys are consumed on both down and up but open the card only on KeyUp, so one
        // press opens it once.
        if (event.key == Key.Enter || event.key == Key.DirectionCenter || event.key == Key.NumPadEnter) {
            if (event.type == KeyEventType.KeyUp) rows.getOrNull(rowIndex)?.items?.getOrNull(itemIndex)?.let(onItemClick)
            return@onKeyEvent true
        }
        // Other key-up events pass on unhandled.
        if (event.type != KeyEventType.KeyDown) return@onKeyEvent false
        when (event.key) {
            // Changing rows resets the card to 0. Up from the first row hands focus back to the
            // query field.
            Key.DirectionUp -> if (rowIndex > 0) moveTo(rowIndex - 1, 0) else onExit()
            // Down on the last row does nothing, but the key is still consumed.
            Key.DirectionDown -> if (rowIndex < rows.size - 1) moveTo(rowIndex + 1, 0)
            Key.DirectionLeft -> if (itemIndex > 0) moveTo(rowIndex, itemIndex - 1)
            Key.DirectionRight -> if (itemIndex < rowSize - 1) moveTo(rowIndex, itemIndex + 1)
            // Back and Escape return to the field and are consumed, so they do not reach handlers
            // further out.
            Key.Back, Key.Escape -> onExit()
            else -> return@onKeyEvent false
        }
        true
    }
    LazyColumn(
        modifier = Modifier.fillMaxSize().testTag("search_rows").focusRequester(focusRequester).then(keyHandler).focusable(),
        state = listState,
        contentPadding = PaddingValues(bottom = 120.dp),
    ) {
        // Rows are keyed by category id, so ids must be unique within rows, as the person_,
        // discover_ and collection_row_ prefixes help ensure.
        itemsIndexed(rows, key = { _, category -> category.id }) { index, category ->
            Column(modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp)) {
                Text(
                    text = category.title,
                    color = Color.White.copy(alpha = 0.9f),
                    fontSize = 14.sp,
                    modifier = Modifier.padding(start = 48.dp, top = 12.dp, bottom = 8.dp),
                )
                val items = category.items
                // Only the cursor's row, and only while focused, draws a focused card.
                val isCurrentRow = focused && index == rowIndex
                // The 200f here and the 200f passed to scrollRowToCurrentItem below appear as a
                // pair, so change them together.
                val content = RowItemContent(items, isCurrentRow, itemIndex, 200f, false, logoUrls, onItemClick, isTouchDevice)
                val rowState = rememberLazyListState()
                val density = LocalDensity.current
                // These values are remembered inside each keyed row item, so each row keeps its
                // own last scroll position.
                val lastScrollIndex = remember { mutableIntStateOf(-1) }
                val lastScrollOffset = remember { mutableIntStateOf(-1) }
                // Runs again whenever this row becomes or stops being current, and whenever the
                // cursor's card changes.
                LaunchedEffect(isCurrentRow, itemIndex) {
                    scrollRowToCurrentItem(isCurrentRow, itemIndex, category, rowState, density, lastNavEventTime.longValue, 300L, 200f, lastScrollIndex, lastScrollOffset)
                }
                LazyRow(
                    state = rowState,
                    contentPadding = PaddingValues(horizontal = 48.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // Cards are keyed by media type and id, so one row must not hold the same
                    // title twice.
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
