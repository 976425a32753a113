/*
 * Turns a cast index into a list key by passing the index and its cast member to the supplied key
 * function.
 */
package com.zenvaria.tv.ui.screens.details

import com.zenvaria.tv.data.model.CastMember

internal class CastListKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<CastMember>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
