/*
 * Turns a key function of index and item into one of index alone, fetching the item from the list.
 */
package com.zenvaria.tv.ui.screens.player

import kotlin.jvm.internal.Lambda

// Key lambda for SubtitleMenu LazyColumn items
class SubtitleItemsKeyLambda(
    private val key: ((Int, Any?) -> Any),
    private val items: List<*>,
) : Lambda<Any?>(1), Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return key(index, items.get(index))
    }
}
