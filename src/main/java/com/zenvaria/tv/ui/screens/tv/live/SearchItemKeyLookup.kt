/*
 * Resolves a list index to the key of the channel at that position.
 */
package com.zenvaria.tv.ui.screens.tv.live

internal class SearchItemKeyLookup(
    private val key: (EnrichedChannel) -> Any,
    private val items: List<EnrichedChannel>
) : (Int) -> Any {
    override fun invoke(idx: Int): Any = key(items[idx])
}
