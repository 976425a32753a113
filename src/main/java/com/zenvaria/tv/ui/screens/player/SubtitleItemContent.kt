package com.zenvaria.tv.ui.screens.player

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.zenvaria.tv.data.model.Subtitle

// Compose lambda for SubtitleMenu subtitle LazyColumn items
internal class SubtitleItemContent(
    private val streamSource: String,
    private val sub: Subtitle,
    private val selectedSubtitle: Subtitle?,
    private val onSelectSubtitle: (Int) -> Unit,
    private val originalIndex: Int,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        val score: Int = subtitleMatchScore(streamSource, sub)
        val langFullName: String = getFullLanguageName(sub.lang)
        // A positive score is appended as a percentage, so a score of 85 gives "<name> (85%)".
        // A zero or negative score shows the name alone.
        val label: String = if (score > 0) {
            langFullName + " (" + score + "%)"
        } else {
            langFullName
        }
        // An embedded track with a blank URL reads "Built-in" even when it has a provider.
        // Otherwise a non-blank provider is shown, else no description.
        val description: String? = if (sub.isEmbedded && sub.url.isBlank()) {
            "Built-in"
        } else if (!sub.provider.isBlank()) {
            sub.provider
        } else {
            null
        }
        // Selection is compared by id, so a null selectedSubtitle never marks a row.
        val isSelected = selectedSubtitle?.id == sub.id
        // The click lambda is rebuilt only when the callback or the index changed, so the row
        // keeps the same onClick across recompositions.
        // The reported index is shifted by one, so originalIndex 2 selects 3.
        val onClick = remember(onSelectSubtitle, originalIndex) { { onSelectSubtitle(originalIndex + 1) } }
        MobileTrackItem(label, description, isSelected, onClick)
        // Thin divider below each item
        Box(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp)
                .height(1.dp)
                .background(Color.White.copy(alpha = 0.06f))
        )
    }
}
