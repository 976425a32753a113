/*
 * Renders one language row of a lazy list, where each item pairs a language name with its
 * subtitles. The row gets the name, the subtitle count, its focused and current state, and whether
 * it holds the selected subtitle.
 */
package com.zenvaria.tv.ui.screens.player

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.zenvaria.tv.data.model.Subtitle

// Compose lambda for LangPanel LazyColumn items
class LangItemsContentLambda(
    private val items: List<*>,
    private val subtitlePanelFocus: Int,
    private val subtitleLangIndex: Int,
    private val selectedSubtitle: Subtitle?,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        @Suppress("UNCHECKED_CAST")
        val item: Pair<String, List<Pair<String, Subtitle>>> = items.get(index) as Pair<String, List<Pair<String, Subtitle>>>
        val langSubtitles = item.component2()
        // Marks the language that contains the currently selected subtitle
        val hasSelected = if (selectedSubtitle != null) {
            langSubtitles.any { it.second.id == selectedSubtitle.id }
        } else {
            false
        }
        // Row indices are one behind subtitleLangIndex, so index 0 matches subtitleLangIndex 1.
        // The focus flag also needs subtitlePanelFocus 0.
        LangPanelItem(
            item.component1(),
            langSubtitles.size,
            subtitlePanelFocus == 0 && subtitleLangIndex == index + 1,
            subtitleLangIndex == index + 1,
            hasSelected,
        )
    }
}
