package com.zenvaria.tv.ui.screens.player

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.zenvaria.tv.data.model.Subtitle
import kotlin.jvm.internal.Lambda

// Compose lambda for LangPanel LazyColumn items
class LangItemsContentLambda(
    private val items: List<*>,
    private val subtitlePanelFocus: Int,
    private val subtitleLangIndex: Int,
    private val selectedSubtitle: Subtitle?,
) : Lambda<Unit>(4), Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        itemScope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        var changed: Int = changed
        sourceInformation(composer, "C183@8439L26:LazyDsl.kt#428nma")
        // If the caller did not say whether itemScope changed, ask the composer and record 4 for
        // changed or 2 for unchanged.
        if ((changed and 14) == 0) {
            changed = changed or if (composer.changed(itemScope)) 4 else 2
        }
        // The same check is made for index, recording 32 for changed or 16 for unchanged.
        if ((changed and 112) == 0) {
            changed = changed or if (composer.changed(index)) 32 else 16
        }
        // Skip only when both inputs are known to be unchanged and the composer allows skipping.
        if ((changed and 731) == 146 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(-1091073711, changed, -1, "androidx.compose.foundation.lazy.itemsIndexed.<anonymous> (LazyDsl.kt:183)")
            }
            // Every element must be a string paired with a list of string/Subtitle pairs, or the
            // cast fails.
            @Suppress("UNCHECKED_CAST")
            val item: Pair<String, List<Pair<String, Subtitle>>> = items.get(index) as Pair<String, List<Pair<String, Subtitle>>>
            val idx = index
            composer.startReplaceableGroup(-337866831)
            sourceInformation(composer, "C*3374@170357L549:PlayerScreen.kt#1p8s35")
            val langSubtitles = item.component2()
            // Marks the language that contains the currently selected subtitle
            val hasSelected = if (selectedSubtitle != null) {
                langSubtitles.any { it.second.id == selectedSubtitle.id }
            } else {
                false
            }
            // Rows match subtitleLangIndex offset by one, so row 0 pairs with index 1. Focus also
            // requires subtitlePanelFocus 0.
            LangPanelItem(
                item.component1(),
                langSubtitles.size,
                subtitlePanelFocus == 0 && subtitleLangIndex == idx + 1,
                subtitleLangIndex == idx + 1,
                hasSelected,
                composer,
                0,
            )
            composer.endReplaceableGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
