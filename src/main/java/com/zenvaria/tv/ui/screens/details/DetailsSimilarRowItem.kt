/*
 * Holds the similar-titles rail's inputs, among them the logo URL map and the poster-card switch.
 * It composes that rail when invoked from a lazy TV list item, and every value passes through
 * unchanged.
 */
package com.zenvaria.tv.ui.screens.details

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import androidx.tv.foundation.lazy.list.TvLazyListItemScope
import com.zenvaria.tv.data.model.MediaItem

internal class DetailsSimilarRowItem(
    private val similar: List<MediaItem>,
    private val similarLogoUrls: Map<String, String>,
    private val similarIndex: Int,
    private val focusSectionForUi: FocusSection,
    private val usePosterCards: Boolean,
    private val contentStartPadding: Dp,
    private val contentOuterStartPadding: Dp,
    private val onSimilarClick: (Int) -> Unit,
) {
    @Composable
    operator fun invoke(item: TvLazyListItemScope) {
        // No check of similarIndex against the size of similar happens in this class; both are
        // handed to the rail as given.
        DetailsSimilarRail(
            similar = similar,
            similarLogoUrls = similarLogoUrls,
            similarIndex = similarIndex,
            focusSectionForUi = focusSectionForUi,
            usePosterCards = usePosterCards,
            contentStartPadding = contentStartPadding,
            contentOuterStartPadding = contentOuterStartPadding,
            onSimilarClick = onSimilarClick
        )
    }
}
