package com.zenvaria.tv.ui.screens.player

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.zenvaria.tv.data.model.Subtitle
import kotlin.jvm.internal.Lambda

// Compose lambda for SubtitleMenu LazyColumn items
class SubtitleItemsContentLambda(
    private val items: List<*>,
    private val streamSource: String,
    private val selectedSubtitle: Subtitle?,
    private val subtitlePanelFocus: Int,
    private val subtitleTrackIndex: Int,
) : Lambda<Unit>(4), Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        itemScope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        var changed: Int = changed
        sourceInformation(composer, "C183@8439L26:LazyDsl.kt#428nma")
        // If the caller gave no change state for itemScope or index, ask the composer, as in the
        // language list.
        if ((changed and 14) == 0) {
            changed = changed or if (composer.changed(itemScope)) 4 else 2
        }
        if ((changed and 112) == 0) {
            changed = changed or if (composer.changed(index)) 32 else 16
        }
        if ((changed and 731) == 146 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(-1091073711, changed, -1, "androidx.compose.foundation.lazy.itemsIndexed.<anonymous> (LazyDsl.kt:183)")
            }
            // Each element must be a string/Subtitle pair, or the cast fails.
            @Suppress("UNCHECKED_CAST")
            val item: Pair<String, Subtitle> = items.get(index) as Pair<String, Subtitle>
            val idx = index
            composer.startReplaceableGroup(-335346779)
            sourceInformation(composer, "C*3440@174419L20,3434@173960L521:PlayerScreen.kt#1p8s35")
            val subtitle: Subtitle = item.second
            val score: Int = subtitleMatchScore(streamSource, subtitle)
            val baseName: String = getFullLanguageName(subtitle.lang)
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
                // An id of "[X] abc" gives "abc". An id of "[X]" strips to blank, so the full id
                // is shown instead.
                val detailText = if (strippedId.isBlank()) subtitle.id else strippedId
                // A blank id gives no detail line.
                detail = if (detailText.isBlank()) null else detailText
            }
            val isSelected = selectedSubtitle?.id == subtitle.id
            // Focus requires subtitlePanelFocus 1 and compares the index without the +1 offset
            // used by the language rows.
            val isFocused = subtitlePanelFocus == 1 && subtitleTrackIndex == idx
            composer.startReplaceableGroup(127777857)
            sourceInformation(composer, "CC(remember):PlayerScreen.kt#9igjgp")
            // The handler is remembered with no keys, so the same empty lambda is reused on every
            // recomposition.
            var onClick = composer.rememberedValue()
            if (onClick === Composer.Empty) {
                onClick = {}
                composer.updateRememberedValue(onClick)
            }
            composer.endReplaceableGroup()
            @Suppress("UNCHECKED_CAST")
            TrackMenuItem(label, secondary, isSelected, isFocused, onClick as () -> Unit, detail, composer, 24576, 0)
            // This closes the group opened before the item was read. The inner remember group was
            // closed above, so the starts and ends stay paired.
            composer.endReplaceableGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
