/*
 * Captures the season rail's inputs and composes that rail when invoked from a lazy TV list item.
 * Those inputs are the season count, the current season, its episodes and the per-season progress,
 * and all of them are forwarded unchanged.
 */
package com.zenvaria.tv.ui.screens.details

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import androidx.tv.foundation.lazy.list.TvLazyListItemScope
import com.zenvaria.tv.data.model.Episode

internal class DetailsSeasonRowItem(
    private val totalSeasons: Int,
    private val currentSeason: Int,
    private val episodes: List<Episode>,
    private val seasonProgress: Map<Int, Pair<Int, Int>>,
    private val focusSectionForUi: FocusSection,
    private val seasonIndex: Int,
    private val contentStartPadding: Dp,
    private val contentOuterStartPadding: Dp,
    private val onSeasonClick: (Int) -> Unit,
) {
    @Composable
    operator fun invoke(item: TvLazyListItemScope) {
        DetailsSeasonRail(
            totalSeasons = totalSeasons,
            currentSeason = currentSeason,
            episodes = episodes,
            seasonProgress = seasonProgress,
            focusSectionForUi = focusSectionForUi,
            seasonIndex = seasonIndex,
            contentStartPadding = contentStartPadding,
            contentOuterStartPadding = contentOuterStartPadding,
            onSeasonClick = onSeasonClick
        )
    }
}
