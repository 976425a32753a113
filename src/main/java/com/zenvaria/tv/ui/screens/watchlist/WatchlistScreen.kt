/*
 * Shows the watchlist as an adaptive grid below the app top bar, or a message when it is empty.
 * Items and logo URLs come from WatchlistViewModel flows. Each cell receives the focused-index
 * state and the menuItem state; setting menuItem opens the context menu overlay, and dismissing
 * the overlay clears it. The top bar handles navigation, mapping a null selection to a profile
 * switch. watchlistScreenContent runs the screen with the given arguments on a supplied Composer.
 */
package com.zenvaria.tv.ui.screens.watchlist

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
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.mutableStateOf
import com.zenvaria.tv.data.model.MediaItem
import com.zenvaria.tv.data.model.Profile
import com.zenvaria.tv.ui.components.AppTopBar
import com.zenvaria.tv.ui.components.ContextMenuOverlay
import com.zenvaria.tv.ui.components.SidebarItem
import com.zenvaria.tv.ui.components.appTopBarContentTopInset
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.tv.material3.Text
import com.zenvaria.tv.data.model.MediaType
import com.zenvaria.tv.ui.theme.XadarrTheme

/**
 * The watchlist as a grid under the top bar: a card opens its details, a long press its menu (play,
 * watched, remove).
 */
@Composable
fun WatchlistScreen(
    viewModel: WatchlistViewModel = hiltViewModel(),
    currentProfile: Profile? = null,
    onNavigateToDetails: (MediaType, Int) -> Unit = { _, _ -> },
    onNavigateToHome: () -> Unit = {},
    onNavigateToSearch: () -> Unit = {},
    onNavigateToDiscover: () -> Unit = {},
    onNavigateToTv: () -> Unit = {},
    onNavigateToCameras: () -> Unit = {},
    onNavigateToSettings: () -> Unit = {},
    onSwitchProfile: () -> Unit = {},
    onBack: () -> Unit = {},
) {
    // items is read by value, so the grid recomposes when the list changes; logoUrls stays a State
    // so that cells read it themselves.
    val items by viewModel.items.collectAsState()
    val logoUrls = viewModel.logoUrls.collectAsState()
    // Both states are held with remember only, so the grid focus and any open menu are reset once
    // the screen leaves composition.
    val focusedGridIndex = remember { mutableIntStateOf(0) }
    val menuItem = remember { mutableStateOf<MediaItem?>(null) }
    BackHandler { onBack() }
    Box(modifier = Modifier.fillMaxSize().background(XadarrTheme.colors.backgroundDark)) {
        // The top inset keeps content below the top bar, which is drawn later in the Box and so
        // sits above it.
        Column(modifier = Modifier.fillMaxSize().padding(top = appTopBarContentTopInset)) {
            Text(text = "My Watchlist", color = Color.White, fontSize = 22.sp, modifier = Modifier.padding(horizontal = 48.dp, vertical = 12.dp))
            if (items.isEmpty()) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text(text = "Your watchlist is empty", fontSize = 14.sp, color = Color.White.copy(alpha = 0.5f))
                }
                return@Column
            }
            // 140.dp matches the grid's minimum cell width below.
            val cell = WatchlistItemContent(items, 140.dp, true, onNavigateToDetails, viewModel, logoUrls, focusedGridIndex, menuItem)
            // Adaptive(140.dp) fits as many columns as the width allows, each at least 140 dp
            // wide.
            LazyVerticalGrid(
                columns = GridCells.Adaptive(140.dp),
                modifier = Modifier.fillMaxSize().testTag("watchlist_grid"),
                contentPadding = PaddingValues(horizontal = 48.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The key joins media type and id, so a movie and a show that share an id still
                // get different keys.
                items(
                    count = items.size,
                    key = IndexedItemKey({ _, item -> (item as com.zenvaria.tv.data.model.MediaItem).let { "${it.mediaType}_${it.id}" } }, items),
                    contentType = IndexedItemContentType(items),
                ) { index -> cell(this, index) }
            }
        }
        // The bar always marks Discover as the selected item; a null selection calls
        // onSwitchProfile.
        AppTopBar(
            selectedItem = SidebarItem.DISCOVER,
            isSidebarFocused = false,
            focusedIndex = -1,
            profile = currentProfile,
            onSelect = { selected ->
                when (selected) {
                    null -> onSwitchProfile()
                    SidebarItem.HOME -> onNavigateToHome()
                    SidebarItem.SEARCH -> onNavigateToSearch()
                    SidebarItem.DISCOVER -> onNavigateToDiscover()
                    SidebarItem.TV -> onNavigateToTv()
                    SidebarItem.CAMERAS -> onNavigateToCameras()
                    SidebarItem.SETTINGS -> onNavigateToSettings()
                }
            },
        )
        // The overlay exists only while menuItem is set. Play opens the item's details, watched
        // toggles through the view model, and remove goes through RemoveFromWatchlistAction with
        // the same item.
        menuItem.value?.let { item ->
            ContextMenuOverlay(
                isVisible = true,
                title = item.title,
                subtitle = item.year,
                isEnabled = false,
                isFocused = true,
                onPlay = { onNavigateToDetails(item.mediaType, item.id) },
                onToggleWatched = { viewModel.toggleWatched(item) },
                onToggleFavorite = {},
                onAddToList = {},
                onRemove = RemoveFromWatchlistAction(viewModel, item),
                onDismiss = { menuItem.value = null },
            )
        }
    }
}

/**
 * Runs [WatchlistScreen] with the arguments a compiled restart of it captured. The masks are
 * Compose's bookkeeping for a compiled call; a call written in source derives them again.
 */
@Suppress("UNCHECKED_CAST", "UNUSED_PARAMETER")
internal fun watchlistScreenContent(
    viewModel: WatchlistViewModel, currentProfile: Profile, onNavigateToDetails: (MediaType, Int) -> Unit,
    onNavigateToHome: () -> Unit, onNavigateToSearch: () -> Unit, onNavigateToDiscover: () -> Unit, onNavigateToTv: () -> Unit,
    onNavigateToCameras: () -> Unit, onNavigateToSettings: () -> Unit, onSwitchProfile: () -> Unit, onBack: () -> Unit,
    changed: Int, changed1: Int, defaults: Int, composer: Composer, force: Int,
) {
    // The screen call is wrapped in a composable lambda, which is then invoked directly with the
    // given composer and force as its changed value.
    val content: @Composable () -> Unit = {
        WatchlistScreen(
            viewModel, currentProfile, onNavigateToDetails, onNavigateToHome, onNavigateToSearch, onNavigateToDiscover,
            onNavigateToTv, onNavigateToCameras, onNavigateToSettings, onSwitchProfile, onBack,
        )
    }
    (content as Function2<Composer, Int, Any?>).invoke(composer, force)
}
