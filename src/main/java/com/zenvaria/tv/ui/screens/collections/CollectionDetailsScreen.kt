/*
 * Shows one collection as a title over a poster grid, loading its members through
 * CollectionDetailsViewModel when the catalog id changes. The loading, error and empty cases
 * replace the grid with a centred spinner or message. Clicking a card opens that title's details.
 * A long press stores the card in menuItem, which shows a context menu over the grid until it is
 * dismissed. The menu's actions are passed back up to the caller.
 */
package com.zenvaria.tv.ui.screens.collections

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.tv.material3.Text
import com.zenvaria.tv.data.model.MediaItem
import com.zenvaria.tv.data.model.MediaType
import com.zenvaria.tv.ui.components.CompactContextMenu
import com.zenvaria.tv.ui.components.MediaCard
import com.zenvaria.tv.ui.theme.XadarrTheme
import com.zenvaria.tv.ui.theme.pink

/** A collection's title over a poster grid of its members; a member opens its details, a long press its menu. */
@Composable
fun CollectionDetailsScreen(
    catalogId: String,
    viewModel: CollectionDetailsViewModel = hiltViewModel(),
    onNavigateToDetails: (MediaType, Int) -> Unit = { _, _ -> },
    onBack: () -> Unit = {},
    onToggleWatched: (MediaItem) -> Unit = {},
    onAddToList: (MediaItem) -> Unit = {},
) {
    // Holds the title whose context menu is open; null means no menu is shown.
    var menuItem by remember { mutableStateOf<MediaItem?>(null) }
    // Keyed on catalogId, so the load runs on first composition and whenever the id changes. The
    // view model also skips a repeat of the id it already loaded.
    LaunchedEffect(catalogId) { viewModel.load(catalogId) }
    val uiState by viewModel.uiState.collectAsState()
    // Back always leaves the screen through onBack.
    BackHandler { onBack() }
    Box(Modifier.fillMaxSize()) {
        Column(modifier = Modifier.fillMaxSize().background(XadarrTheme.colors.backgroundDark).padding(top = 32.dp)) {
            // The title stays empty while loading and for a TMDB collection, whose title the view
            // model leaves blank.
            Text(
                text = uiState.title,
                color = Color.White,
                fontSize = 22.sp,
                modifier = Modifier.padding(horizontal = 48.dp, vertical = 12.dp),
            )
            // Loading is checked before error. An empty collection arrives as the error "This
            // collection is empty", so it shows that message rather than an empty grid.
            when {
                uiState.isLoading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = pink) }
                uiState.error != null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text(text = uiState.error!!, fontSize = 14.sp, color = Color.White.copy(alpha = 0.5f))
                }
                else -> LazyVerticalGrid(
                    columns = GridCells.Adaptive(140.dp),
                    modifier = Modifier.fillMaxSize().testTag("collection_grid"),
                    contentPadding = PaddingValues(horizontal = 48.dp, vertical = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // The key joins media type and id, so a movie and a show with the same numeric
                    // id still get distinct keys.
                    items(uiState.items, key = { "${it.mediaType}_${it.id}" }) { item ->
                        MediaCard(item = item, width = 140.dp, isLandscape = false, onClick = { onNavigateToDetails(item.mediaType, item.id) },
                            onLongClick = { menuItem = item })
                    }
                }
            }
        }
        // The menu is drawn after the Column inside the Box, so it layers over the grid. Its Play
        // action opens the details screen rather than starting playback.
        menuItem?.let { item ->
            CompactContextMenu(
                isVisible = true,
                title = item.title,
                subtitle = item.year,
                isEnabled = true,
                onPlay = { onNavigateToDetails(item.mediaType, item.id) },
                onToggleWatched = { onToggleWatched(item) },
                onAddToList = { onAddToList(item) },
                onDismiss = { menuItem = null },
            )
        }
    }
}
