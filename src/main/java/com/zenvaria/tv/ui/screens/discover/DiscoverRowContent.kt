/*
 * Fills a lazy row with one MediaCard per category item, keyed by item id. Collection rows size
 * and shape each card by its tile shape and may hide its title; each click either sets
 * rulePickerItem, opens a collection, or opens details.
 */
package com.zenvaria.tv.ui.screens.discover

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenvaria.tv.data.model.Category
import com.zenvaria.tv.data.model.CollectionTileShape
import com.zenvaria.tv.data.model.MediaItem
import com.zenvaria.tv.data.model.MediaType
import com.zenvaria.tv.ui.components.MediaCard

internal class DiscoverRowContent(
    private val category: Category,
    private val isWatchlistRow: Boolean,
    private val episeerrPendingIds: Set<String>,
    private val isCollectionRow: Boolean,
    private val onNavigateToCollection: (String) -> Unit,
    private val onNavigateToDetails: (MediaType, Int) -> Unit,
    private val rulePickerItem: MutableState<MediaItem?>
) : (LazyListScope) -> Unit {
    override fun invoke(lazyRow: LazyListScope) {
        lazyRow.items(category.items, key = { it.id }) { item ->
            val itemIsPending = isWatchlistRow && episeerrPendingIds.contains(item.id.toString())
            // A null status yields false, so that item is not a collection tile.
            val isCollectionTile = isCollectionRow && item.status?.startsWith("collection:") == true
            val collectionIsLandscape = item.collectionTileShape != CollectionTileShape.POSTER
            MediaCard(
                item = item,
                width = when {
                    // Collection rows make POSTER tiles 119 dp and any other shape landscape at
                    // 210 dp; other rows use 200 dp landscape cards.
                    isCollectionRow && !collectionIsLandscape -> 119.dp
                    isCollectionRow -> 210.dp
                    else -> 200.dp
                },
                isLandscape = if (isCollectionRow) collectionIsLandscape else true,
                onClick = remember(itemIsPending, item, isCollectionTile, onNavigateToCollection, onNavigateToDetails) {
                    {
                        // A pending item opens the rule picker even if it is also a collection
                        // tile.
                        when {
                            itemIsPending -> rulePickerItem.value = item
                            // Status is non-null here because isCollectionTile required it;
                            // "collection:abc" passes "abc".
                            isCollectionTile -> onNavigateToCollection(item.status!!.removePrefix("collection:"))
                            else -> onNavigateToDetails(item.mediaType, item.id)
                        }
                    }
                },
                showTitle = !(isCollectionRow && item.collectionHideTitle),
                isPending = itemIsPending,
                modifier = Modifier.padding(end = 12.dp)
            )
        }
    }
}
