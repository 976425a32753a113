/*
 * Adapts a two-argument key function into a per-index key for guide channel rows.
 */
package com.zenvaria.tv.ui.screens.tv

import com.zenvaria.tv.data.model.IptvChannel

private class GuideChannelKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<IptvChannel>
) : (Int) -> Any {
    /**
     * The key function gets both the index and the channel at that index, and an out-of-range
     * index throws.
     */
    override fun invoke(index: Int): Any =
        key(index, items[index])
}
