/*
 * Renders the grid cell at an index as a media card: focus writes the index into shared state,
 * click opens details, and long click stores the item as the menu target.
 */
package com.zenvaria.tv.ui.screens.watchlist

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.Dp
import androidx.tv.foundation.lazy.grid.TvLazyGridItemScope
import com.zenvaria.tv.data.model.MediaItem
import com.zenvaria.tv.data.model.MediaType
import com.zenvaria.tv.ui.components.MediaCard

class WatchlistItemContent(
    private val items: List<MediaItem>,
    private val cardWidth: Dp,
    private val usePosterCards: Boolean,
    private val onNavigateToDetails: (MediaType, Int) -> Unit,
    private val viewModel: WatchlistViewModel,
    private val logoUrls: State<Map<String, String?>>,
    private val focusedGridIndex: androidx.compose.runtime.MutableIntState,
    private val menuItem: androidx.compose.runtime.MutableState<MediaItem?>,
) {
    @Composable
    operator fun invoke(scope: TvLazyGridItemScope, index: Int) {
        val item = items[index]
        // Looked up by media type and id joined with an underscore, e.g. type text MOVIE and id 42
        // give MOVIE_42; an absent key gives null.
        val logoUrl = logoUrls.value["${item.mediaType}_${item.id}"]
        val useLandscape = !usePosterCards
        // Remembered per index so recomposition keeps the same callback instance.
        val onCardFocused = remember(index) {
            FocusGridIndexAction(index, focusedGridIndex)
        }
        // Rebuilt only when the navigation function or item changes.
        val onCardClick = remember(onNavigateToDetails, item) {
            OpenDetailsAction(onNavigateToDetails, item)
        }

        MediaCard(
            item = item,
            width = cardWidth,
            isLandscape = useLandscape,
            logoImageUrl = logoUrl,
            focusedScale = 1.0f,
            onFocused = onCardFocused,
            onClick = onCardClick,
            onLongClick = { menuItem.value = item },
        )
    }
}
