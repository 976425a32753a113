/*
 * Renders the stream source at a lazy list index as a mobile card, marked selected when it equals
 * the current selection; activating the card passes that source to onSelect.
 */
package com.zenvaria.tv.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.zenvaria.tv.data.model.StreamSource

internal class StreamItemContent(
    private val items: List<StreamSource>,
    private val selectedStream: StreamSource?,
    private val onSelect: (StreamSource) -> Unit
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val stream = items[index]
        val presentation = presentSource(stream)
        MobileStreamCard(
            presentation,
            stream == selectedStream,
            { onSelect(stream) }
        )
    }
}
