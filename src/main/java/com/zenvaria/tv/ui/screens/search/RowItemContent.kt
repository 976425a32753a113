/*
 * Draws one search result card for a row position. Focus comes from the row's state, not from the
 * card's own focus. Each card gets a copied item with a rebuilt title and subtitle and a blank
 * logo field. Its logo is looked up instead by media type and id. Click handlers are remembered
 * per callback and item, and touch devices also get a clickable modifier beside the card's
 * onClick.
 */
package com.zenvaria.tv.ui.screens.search

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenvaria.tv.data.model.MediaItem
import com.zenvaria.tv.ui.components.MediaCard

internal class RowItemContent(
    private val items: List<MediaItem>,
    private val isCurrentRow: Boolean,
    private val currentItemIndex: Int,
    private val itemWidth: Float,
    private val rowUsePosterCards: Boolean,
    private val cardLogoUrls: Map<String, String>,
    private val onItemClick: (MediaItem) -> Unit,
    private val isTouchDevice: Boolean
) {
    @Composable
    fun Content(
        scope: LazyItemScope,
        index: Int
    ) {
        val item = items[index]
        // Only the selected index of the current row shows focus, and MediaCard receives this as
        // an override.
        val isFocused = isCurrentRow && index == currentItemIndex
        val cardItem = item.copy(
            title = buildCardTitle(item),
            subtitle = buildCardSubtitle(item),
            logoUrl = ""
        )
        MediaCard(
            item = cardItem,
            width = itemWidth.dp,
            showTitle = !rowUsePosterCards,
            logoImageUrl = cardLogoUrls["${item.mediaType}_${item.id}"],
            isFocusedOverride = isFocused,
            onFocused = remember { NoOpAction },
            onClick = remember(onItemClick, item) { CardClickAction(onItemClick, item) },
            modifier = if (isTouchDevice) {
                Modifier.clickable(onClick = remember(onItemClick, item) { ModifierClickAction(onItemClick, item) })
            } else {
                Modifier
            }
        )
    }
}
