/*
 * Captures the cast rail's arguments in an object whose invoke operator composes that rail inside
 * a lazy TV list item. The caller can build it once and then call it like a function.
 */
package com.zenvaria.tv.ui.screens.details

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import androidx.tv.foundation.lazy.list.TvLazyListItemScope
import com.zenvaria.tv.data.model.CastMember

internal class DetailsCastRowItem(
    private val cast: List<CastMember>,
    private val castIndex: Int,
    private val focusSectionForUi: FocusSection,
    private val contentStartPadding: Dp,
    private val contentOuterStartPadding: Dp,
    private val onCastClick: (Int) -> Unit,
) {
    @Composable
    operator fun invoke(item: TvLazyListItemScope) {
        // Every stored field is forwarded unchanged, and the click callback takes an Int index, as
        // its (Int) -> Unit type requires.
        DetailsCastRail(
            cast = cast,
            castIndex = castIndex,
            focusSectionForUi = focusSectionForUi,
            contentStartPadding = contentStartPadding,
            contentOuterStartPadding = contentOuterStartPadding,
            onCastClick = onCastClick
        )
    }
}
