/*
 * Draws one collection rail entry as a similar-media card with no logo. It uses poster style when
 * usePosterCards is set and reports clicks by index.
 */
package com.zenvaria.tv.ui.screens.details

import androidx.compose.runtime.Composable
import androidx.tv.foundation.lazy.list.TvLazyListItemScope
import com.zenvaria.tv.data.model.MediaItem

internal class CollectionRailItemContent(
    private val items: List<MediaItem>,
    private val usePosterCards: Boolean,
    private val focusSectionForUi: FocusSection,
    private val collectionIndex: Int,
    private val collectionFixedFocus: Boolean,
    private val onCollectionClick: (Int) -> Unit
) {
    // Content of a single collection rail entry at the given index.
    @Composable
    operator fun invoke(scope: TvLazyListItemScope, index: Int) {
        val movie = items[index]
        // Focus shows only when the collection section has focus, the index equals collectionIndex
        // and collectionFixedFocus is false. For example, with collectionIndex 2 and fixed focus
        // on, no card in the rail is drawn as focused.
        SimilarMediaCard(
            item = movie,
            logoUrl = null,
            usePosterCard = usePosterCards,
            isFocused = focusSectionForUi == FocusSection.COLLECTION && index == collectionIndex && !collectionFixedFocus,
            onClick = { onCollectionClick(index) },
        )
    }
}
