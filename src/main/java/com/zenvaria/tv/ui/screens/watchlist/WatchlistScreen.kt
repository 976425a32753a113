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

/** The watchlist as a grid: a card opens its details, a long press removes it. */
@Composable
fun WatchlistScreen(
    viewModel: WatchlistViewModel = hiltViewModel(),
    onNavigateToDetails: (MediaType, Int) -> Unit = { _, _ -> },
    onBack: () -> Unit = {},
) {
    val items by viewModel.items.collectAsState()
    val logoUrls = viewModel.logoUrls.collectAsState()
    val focusedGridIndex = remember { mutableIntStateOf(0) }
    BackHandler { onBack() }
    Column(modifier = Modifier.fillMaxSize().background(XadarrTheme.colors.backgroundDark).padding(top = 32.dp)) {
        Text(text = "My Watchlist", color = Color.White, fontSize = 22.sp, modifier = Modifier.padding(horizontal = 48.dp, vertical = 12.dp))
        if (items.isEmpty()) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text(text = "Your watchlist is empty", fontSize = 14.sp, color = Color.White.copy(alpha = 0.5f))
            }
            return@Column
        }
        val cell = WatchlistItemContent(items, 140.dp, true, onNavigateToDetails, viewModel, logoUrls, focusedGridIndex)
        LazyVerticalGrid(
            columns = GridCells.Adaptive(140.dp),
            modifier = Modifier.fillMaxSize().testTag("watchlist_grid"),
            contentPadding = PaddingValues(horizontal = 48.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            items(
                count = items.size,
                key = IndexedItemKey({ _, item -> (item as com.zenvaria.tv.data.model.MediaItem).let { "${it.mediaType}_${it.id}" } }, items),
                contentType = IndexedItemContentType(items),
            ) { index -> cell(this, index) }
        }
    }
}
