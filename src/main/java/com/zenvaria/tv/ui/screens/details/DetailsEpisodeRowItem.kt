/*
 * Bundles the episode rail's inputs, including the Android Configuration and the spoiler-blur
 * setting, and composes that rail when invoked from a lazy TV list item. The fields are private
 * vals fixed at construction, so showing a different value, such as a new focused episode index,
 * takes a new instance.
 */
package com.zenvaria.tv.ui.screens.details

import android.content.res.Configuration
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import androidx.tv.foundation.lazy.list.TvLazyListItemScope
import com.zenvaria.tv.data.model.Episode

internal class DetailsEpisodeRowItem(
    private val episodes: List<Episode>,
    private val episodeIndex: Int,
    private val focusSectionForUi: FocusSection,
    private val configuration: Configuration,
    private val contentStartPadding: Dp,
    private val contentOuterStartPadding: Dp,
    private val spoilerBlurEnabled: Boolean,
    private val onEpisodeClick: (Int) -> Unit,
) {
    @Composable
    operator fun invoke(item: TvLazyListItemScope) {
        // Each stored field maps one to one onto the rail's named parameter of the same name.
        DetailsEpisodeRail(
            episodes = episodes,
            episodeIndex = episodeIndex,
            focusSectionForUi = focusSectionForUi,
            configuration = configuration,
            contentStartPadding = contentStartPadding,
            contentOuterStartPadding = contentOuterStartPadding,
            spoilerBlurEnabled = spoilerBlurEnabled,
            onEpisodeClick = onEpisodeClick
        )
    }
}
