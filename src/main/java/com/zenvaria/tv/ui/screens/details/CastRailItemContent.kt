/*
 * Draws one cast rail entry as a circular cast card. The card is marked focused only when the cast
 * section holds focus and the index equals castIndex.
 */
package com.zenvaria.tv.ui.screens.details

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.tv.foundation.lazy.list.TvLazyListItemScope
import com.zenvaria.tv.data.model.CastMember

internal class CastRailItemContent(
    private val items: List<CastMember>,
    private val onCastClick: (Int) -> Unit,
    private val focusSectionForUi: FocusSection,
    private val castIndex: Int
) {
    // Content of a single cast rail entry at the given index.
    @Composable
    operator fun invoke(scope: TvLazyListItemScope, index: Int) {
        val cast = items[index]
        // Remembering the lambda keyed on index and onCastClick gives the card the same click
        // handler across recompositions until either of those changes.
        val onClickForCast = remember(index, onCastClick) { { onCastClick(index) } }
        CircularCastCard(
            castMember = cast,
            isFocused = focusSectionForUi == FocusSection.CAST && index == castIndex,
            onClick = onClickForCast,
        )
    }
}
