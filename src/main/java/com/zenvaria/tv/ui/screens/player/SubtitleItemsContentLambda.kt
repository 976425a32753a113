/*
 * Builds one subtitle row of a lazy list from a (name, subtitle) pair and hands it to
 * TrackMenuItem. The row gets a label from the language's full name with any positive match score,
 * a source line, a detail line from the id, and selected and focused flags.
 */
package com.zenvaria.tv.ui.screens.player

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.zenvaria.tv.data.model.Subtitle

// Compose lambda for SubtitleMenu LazyColumn items
class SubtitleItemsContentLambda(
    private val items: List<*>,
    private val streamSource: String,
    private val selectedSubtitle: Subtitle?,
    private val subtitlePanelFocus: Int,
    private val subtitleTrackIndex: Int,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        @Suppress("UNCHECKED_CAST")
        val item: Pair<String, Subtitle> = items.get(index) as Pair<String, Subtitle>
        val subtitle: Subtitle = item.second
        val score: Int = subtitleMatchScore(streamSource, subtitle)
        val baseName: String = getFullLanguageName(subtitle.lang)
        // A score of 0 or less leaves only the name, while a score of 87 gives "name (87%)".
        val label: String =
            if (score > 0) {
                baseName + " (" + score + "%)"
            } else {
                baseName
            }
        val secondary: String?
        val detail: String?
        if (subtitle.isEmbedded && subtitle.url.isBlank()) {
            secondary = "Built-in"
            detail = null
        } else {
            secondary = if (subtitle.provider.isBlank()) null else subtitle.provider
            // Id without a leading "[...]" tag, falling back to the full id
            val strippedId = "^\\[[^]]+]".toRegex().replace(subtitle.id, "").trim()
            val detailText = if (strippedId.isBlank()) subtitle.id else strippedId
            detail = if (detailText.isBlank()) null else detailText
        }
        val isSelected = selectedSubtitle?.id == subtitle.id
        // Focus needs subtitlePanelFocus 1 and an index with no shift, unlike the one-based
        // language rows.
        val isFocused = subtitlePanelFocus == 1 && subtitleTrackIndex == index
        // The handler is remembered with no keys: on TV the panel's keys pick a row, not clicks.
        val onClick = remember { {} }
        TrackMenuItem(label, secondary, isSelected, isFocused, onClick, detail)
    }
}
