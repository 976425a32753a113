package com.zenvaria.tv.ui.screens.episeerr

import com.zenvaria.tv.data.repository.EpiseerrRule

// Builds the lazy list key for the item at the given index
class RulePickerItemKeyLambda(
    private val key: Function2<Int, EpiseerrRule, Any?>,
    private val items: List<EpiseerrRule>
) : Function1<Int, Any?> {
    /**
     * The index must lie within items, or the lookup throws.
     */
    override fun invoke(index: Int): Any? {
        return key.invoke(index, items[index])
    }
}
