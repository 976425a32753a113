/*
 * Gives every lazy-list index one shared content type string.
 */
package com.zenvaria.tv.ui.screens.tv.live

internal class ItemsIndexedContentType(
    private val items: List<EnrichedChannel>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        items[index]
        return "channelRowAndPrograms"
    }
}
