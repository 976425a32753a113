/*
 * Binds a callback to one item; RowItemContent uses it as the touch clickable handler.
 */
package com.zenvaria.tv.ui.screens.search

import com.zenvaria.tv.data.model.MediaItem

internal class ModifierClickAction(
    private val onItemClick: (MediaItem) -> Unit,
    private val item: MediaItem
) : () -> Unit {
    override fun invoke() = onItemClick(item)
}
