/*
 * Stores the review rail's inputs and composes that rail when invoked inside a lazy TV list item.
 * Unlike the other row item classes in this package, it takes no click callback, so it gives the
 * rail no way to report a selection.
 */
package com.zenvaria.tv.ui.screens.details

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import androidx.tv.foundation.lazy.list.TvLazyListItemScope
import com.zenvaria.tv.data.model.Review

internal class DetailsReviewRowItem(
    private val reviews: List<Review>,
    private val reviewIndex: Int,
    private val focusSectionForUi: FocusSection,
    private val contentStartPadding: Dp,
    private val contentOuterStartPadding: Dp,
) {
    @Composable
    operator fun invoke(item: TvLazyListItemScope) {
        DetailsReviewRail(
            reviews = reviews,
            reviewIndex = reviewIndex,
            focusSectionForUi = focusSectionForUi,
            contentStartPadding = contentStartPadding,
            contentOuterStartPadding = contentOuterStartPadding
        )
    }
}
