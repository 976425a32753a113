/*
 * Holds the collection rail's arguments and composes that rail with them when invoked as a
 * composable inside a lazy TV list item. Nothing is computed here, so any change to what the rail
 * shows belongs in the rail or in the code that builds this object.
 */
package com.zenvaria.tv.ui.screens.details

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import androidx.tv.foundation.lazy.list.TvLazyListItemScope
import com.zenvaria.tv.data.model.MediaItem

internal class DetailsCollectionRowItem(
    private val collectionItems: List<MediaItem>,
    private val collectionName: String?,
    private val collectionIndex: Int,
    private val focusSectionForUi: FocusSection,
    private val usePosterCards: Boolean,
    private val contentStartPadding: Dp,
    private val contentOuterStartPadding: Dp,
    private val onCollectionClick: (Int) -> Unit,
) {
    @Composable
    operator fun invoke(item: TvLazyListItemScope) {
        DetailsCollectionRail(
            collectionItems = collectionItems,
            collectionName = collectionName,
            collectionIndex = collectionIndex,
            focusSectionForUi = focusSectionForUi,
            usePosterCards = usePosterCards,
            contentStartPadding = contentStartPadding,
            contentOuterStartPadding = contentOuterStartPadding,
            onCollectionClick = onCollectionClick
        )
    }
}
