/*
 * Supplies a content type of null for every index, so all rule items report the same type.
 */
package com.zenvaria.tv.ui.screens.episeerr

import com.zenvaria.tv.data.repository.EpiseerrRule

class RulePickerItemTypeLambda(
    private val items: List<EpiseerrRule>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
