/*
 * Emits one lazy-list item per entry in the category's items, and the class is itself a
 * LazyListScope-to-Unit function, so an instance can be passed as a row's content lambda. Every
 * item becomes a MediaCard whose shape, title, logo and progress come from the constructor flags
 * and the item. Ranked items get a ribbon overlay on top of the card.
 */
package com.zenvaria.tv.ui.screens.home

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex

import com.zenvaria.tv.data.model.Category
import com.zenvaria.tv.data.model.CollectionTileShape
import com.zenvaria.tv.data.model.MediaItem
import com.zenvaria.tv.ui.components.MediaCard

/** LazyRow content for one category row on the mobile home screen; the first ten items of a ranked row get a rank ribbon. */
internal class MobileHomeRowsLazyRowContent(
    private val category: Category,
    private val isRanked: Boolean,
    private val rowMobileItemWidth: Dp,
    private val isCollectionRow: Boolean,
    private val cardLogoUrls: Map<String, String>,
    private val rowUsePosterCards: Boolean,
    private val isContinueWatching: Boolean,
    private val onItemClick: (MediaItem) -> Unit,
    private val onItemLongClick: ((MediaItem, Boolean) -> Unit)?,
) : (LazyListScope) -> Unit {
  override fun invoke(scope: LazyListScope) {
    // Keys include the index so the same media item appearing twice in a row still gets distinct
    // keys. The contentType is shared per media type, so composition slots are reused only between
    // cards of the same type.
    scope.itemsIndexed(
        category.items,
        key = { index, item -> "${item.mediaType.name}_${item.id}_$index" },
        contentType = { _, item -> "${item.mediaType.name}_mobile_card" },
    ) { itemIndex, item ->
      if (isRanked && itemIndex < 10) {
        // Ranks are 1-based: index 0 shows 1 and index 9 shows 10.
        val rank = itemIndex + 1
        val rankedShowLogo = !isCollectionRow
        // Used only in collection rows, where any tile shape other than POSTER is landscape; other
        // rows follow rowUsePosterCards instead.
        val rankedCollectionLandscape = item.collectionTileShape != CollectionTileShape.POSTER
        val rankedHideCardTitle = item.collectionHideTitle
        // The Box takes the card's width so the ribbon aligns to the card's top-left corner.
        Box(modifier = Modifier.width(rowMobileItemWidth), contentAlignment = Alignment.TopStart) {
          MediaCard(
              item = item,
              width = rowMobileItemWidth,
              showTitle = !rankedHideCardTitle,
              isLandscape = if (isCollectionRow) rankedCollectionLandscape else !rowUsePosterCards,
              logoImageUrl = if (rankedShowLogo) cardLogoUrls["${item.mediaType}_${item.id}"] else null,
              showProgress = false,
              onClick = { onItemClick(item) },
              onLongClick = onItemLongClick?.let { openContext -> { openContext(item, isContinueWatching) } },
          )
          // Declared after the card and raised with zIndex 2 so it draws above it; isWide follows
          // rowUsePosterCards even in collection rows.
          TopRankRibbon(
              rank = rank,
              isFocused = false,
              isWide = !rowUsePosterCards,
              modifier = Modifier.align(Alignment.TopStart).zIndex(2f).padding(start = 6.dp),
          )
        }
      } else {
        // Unranked rows and ranked items past the tenth use the same card rules, minus the ribbon.
        val rowShowLogo = !isCollectionRow
        val rowCollectionLandscape = item.collectionTileShape != CollectionTileShape.POSTER
        val rowHideCardTitle = item.collectionHideTitle
        // Unlike the ranked card, this card shows progress in continue-watching rows. A null
        // long-click handler stays null here.
        MediaCard(
            item = item,
            width = rowMobileItemWidth,
            showTitle = !rowHideCardTitle,
            isLandscape = if (isCollectionRow) rowCollectionLandscape else !rowUsePosterCards,
            logoImageUrl = if (rowShowLogo) cardLogoUrls["${item.mediaType}_${item.id}"] else null,
            showProgress = isContinueWatching,
            onClick = { onItemClick(item) },
            onLongClick = onItemLongClick?.let { openContext -> { openContext(item, isContinueWatching) } },
        )
      }
    }
  }
}
