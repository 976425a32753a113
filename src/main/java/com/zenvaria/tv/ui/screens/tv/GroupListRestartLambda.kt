/*
 * Stores the arguments of a groupListRestart call so that invoking it with a composer and an Int
 * repeats the call.
 */
package com.zenvaria.tv.ui.screens.tv

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

class GroupListRestartLambda(
    val items: List<Any?>,
    val map: Map<Any?, Any?>,
    val flag1: Boolean,
    val index: Int,
    val flag2: Boolean,
    val flag3: Boolean,
    val group: String,
    val set: Set<Any?>,
    val listState: LazyListState,
    val onGroup: (Any?) -> Any?,
    val modifier: Modifier,
    val value1: Int,
    val value2: Int,
    val value3: Int,
) : Function2<Any?, Any?, Any?> {
    override fun invoke(composer: Any?, flags: Any?): Any? {
        // The three Boolean flags sit apart in the list, so matching this order to the fields is
        // what keeps each flag in its own slot. Wrong argument types fail the casts.
        return groupListRestart(this.items, this.map, this.flag1, this.index, this.flag2, this.flag3, this.group, this.set, this.listState, this.onGroup, this.modifier, this.value1, this.value2, this.value3, composer as Composer, (flags as Int).toInt())
    }
}
