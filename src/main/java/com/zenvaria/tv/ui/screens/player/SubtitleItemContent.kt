package com.zenvaria.tv.ui.screens.player

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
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
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(
        itemScope: LazyItemScope,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "C3670@186015L39,3666@185736L356,3672@186129L381:PlayerScreen.kt#1p8s35")
        // Bit 16 set with bit 1 clear means the caller reported no changed inputs. If the composer
        // can also skip, the row stays as last composed.
        if ((changed and 17) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(1135600022, changed, -1, "com.zenvaria.tv.ui.screens.player.SubtitleMenu.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (PlayerScreen.kt:3658)")
            }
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
            composer.startReplaceableGroup(128148948)
            sourceInformation(composer, "CC(remember):PlayerScreen.kt#9igjgp")
            // The click lambda is rebuilt only when the callback or the index changed, so the row
            // keeps the same onClick across recompositions.
            val invalid = composer.changed(onSelectSubtitle) or composer.changed(originalIndex)
            val remembered = composer.rememberedValue()
            val onClick: Any?
            if (!invalid && remembered !== Composer.Empty) {
                onClick = remembered
            } else {
                // The reported index is shifted by one, so originalIndex 2 selects 3.
                onClick = { onSelectSubtitle(originalIndex + 1) }
                composer.updateRememberedValue(onClick)
            }
            composer.endReplaceableGroup()
            @Suppress("UNCHECKED_CAST")
            MobileTrackItem(label, description, isSelected, onClick as () -> Unit, composer, 0)
            // Thin divider below each item
            Box(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 8.dp)
                    .height(1.dp)
                    .background(Color.White.copy(alpha = 0.06f)),
                composer,
                6,
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
