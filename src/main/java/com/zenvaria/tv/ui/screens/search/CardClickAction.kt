/*
 * Wraps one item and a click callback, so invoking it reports that item.
 */
package com.zenvaria.tv.ui.screens.search

import com.zenvaria.tv.data.model.MediaItem

internal class CardClickAction(
    private val onItemClick: (MediaItem) -> Unit,
    private val item: MediaItem
) : () -> Unit {
    override fun invoke() = onItemClick(item)
}
