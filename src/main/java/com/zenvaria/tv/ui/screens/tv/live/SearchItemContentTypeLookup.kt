/*
 * Turns a per-channel content-type function into a lookup by position in the given list.
 */
package com.zenvaria.tv.ui.screens.tv.live

internal class SearchItemContentTypeLookup(
    private val contentType: (EnrichedChannel) -> Any?,
    private val items: List<EnrichedChannel>
) : (Int) -> Any? {
    override fun invoke(idx: Int): Any? = contentType(items[idx])
}
