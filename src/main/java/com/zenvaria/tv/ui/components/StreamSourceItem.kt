/*
 * Renders one stream source in a TV lazy list as a card that looks focused when its position
 * equals the shared focused index and selected when it equals the current selection; activating it
 * passes the source to onSelect.
 */
package com.zenvaria.tv.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.tv.foundation.lazy.list.TvLazyListItemScope

import com.zenvaria.tv.data.model.StreamSource

internal class StreamSourceItem(
    private val stream: StreamSource,
    private val index: Int,
    private val selectedStream: StreamSource?,
    private val onSelect: (StreamSource) -> Unit,
    private val focusedIndex: MutableIntState
) {
    @Composable
    operator fun TvLazyListItemScope.invoke() {
        val presentation = presentSource(stream)
        GlassyStreamCard(
            presentation,
            index == focusedIndex.intValue,
            stream == selectedStream,
            { onSelect(stream) }
        )
    }
}
