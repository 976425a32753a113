/*
 * Draws one card of the similar-titles list for a given index. It looks up the item and its logo
 * URL, decides whether this card alone shows focus, and binds the click to that index.
 */
package com.zenvaria.tv.ui.screens.details

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.tv.foundation.lazy.list.TvLazyListItemScope
import com.zenvaria.tv.data.model.MediaItem

// Item content for one card in the similar-titles rail.
internal class DetailsSimilarRailCard(
    private val items: List<MediaItem>,
    private val onSimilarClick: (Int) -> Unit,
    private val similarLogoUrls: Map<String, String>,
    private val usePosterCards: Boolean,
    private val focusSectionForUi: FocusSection,
    private val similarIndex: Int,
    private val similarFixedFocus: Boolean,
) {
    @Composable
    operator fun invoke(item: TvLazyListItemScope, index: Int) {
        val media = items[index]
        // Click handler kept across recompositions while index and callback stay the same.
        val onItemClick = remember(index, onSimilarClick) { { onSimilarClick(index) } }
        // The lookup key joins media type and id with an underscore, so type T with id 42 gives
        // "T_42". A missing entry leaves logoUrl null.
        val logoUrl = similarLogoUrls["${media.mediaType}_${media.id}"]
        // The card shows focus only while SIMILAR is the focused section, index equals
        // similarIndex and similarFixedFocus is false.
        SimilarMediaCard(
            item = media,
            logoUrl = logoUrl,
            usePosterCard = usePosterCards,
            isFocused = focusSectionForUi == FocusSection.SIMILAR && index == similarIndex && !similarFixedFocus,
            onClick = onItemClick
        )
    }
}
