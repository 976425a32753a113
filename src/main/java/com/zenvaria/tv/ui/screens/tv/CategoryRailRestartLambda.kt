/*
 * Holds every argument of a categoryRailRestart call so that a later invocation repeats the call
 * with those same arguments.
 */
package com.zenvaria.tv.ui.screens.tv

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

class CategoryRailRestartLambda(
    val items: List<Any?>,
    val set: Set<Any?>,
    val index: Int,
    val flag: Boolean,
    val listState: LazyListState,
    val onFirst: (Any?) -> Any?,
    val onSecond: (Any?) -> Any?,
    val value: Int,
    val onAction: () -> Any?,
    val onAction1: (Any?) -> Any?,
    val onAction2: (Any?) -> Any?,
    val onAction3: (Any?) -> Any?,
    val onAction4: (Any?) -> Any?,
    val onAction5: (Any?) -> Any?,
    val modifier: Modifier,
    val value1: Int,
    val value2: Int,
    val value3: Int,
) : Function2<Any?, Any?, Any?> {
    override fun invoke(composer: Any?, flags: Any?): Any? {
        // Only the composer and flags arrive per call, and every other value comes from the fields
        // in declaration order. The several (Any?) -> Any? callbacks share one type, so swapping
        // two in this list would still compile but would route actions wrongly. A non-Composer or
        // non-Int argument throws ClassCastException.
        return categoryRailRestart(this.items, this.set, this.index, this.flag, this.listState, this.onFirst, this.onSecond, this.value, this.onAction, this.onAction1, this.onAction2, this.onAction3, this.onAction4, this.onAction5, this.modifier, this.value1, this.value2, this.value3, composer as Composer, (flags as Int).toInt())
    }
}
