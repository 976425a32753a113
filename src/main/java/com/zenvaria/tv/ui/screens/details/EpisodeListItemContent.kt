/*
 * Draws one episode list entry as a card that calls onEpisodeClick with its index when clicked.
 */
package com.zenvaria.tv.ui.screens.details

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.zenvaria.tv.data.model.Episode

internal class EpisodeListItemContent(
    private val items: List<Episode>,
    private val spoilerBlurEnabled: Boolean,
    private val onEpisodeClick: (Int) -> Unit
) {
    // Content of a single episode list entry at the given index.
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val episode = items[index]
        // isSelected is always false here, and the same spoiler blur flag applies to every episode
        // in the list.
        EpisodeCard(
            episode = episode,
            isSelected = false,
            spoilerBlur = spoilerBlurEnabled,
            onClick = { onEpisodeClick(index) },
        )
    }
}
