/*
 * Captures a titleActionsRestart call's arguments so that invoking it with a composer and an Int
 * repeats that call.
 */
package com.zenvaria.tv.ui.screens.tv

import androidx.compose.runtime.Composer

class TitleActionsRestartLambda(
    val title: String,
    val flag1: Boolean,
    val flag2: Boolean,
    val flag3: Boolean,
    val onAction1: () -> Any?,
    val onAction2: () -> Any?,
    val onAction3: () -> Any?,
    val onAction4: () -> Any?,
    val onAction5: () -> Any?,
    val onAction6: () -> Any?,
    val onAction7: () -> Any?,
    val onAction8: () -> Any?,
    val value1: Int,
    val value2: Int,
    val value3: Int,
) : Function2<Any?, Any?, Any?> {
    override fun invoke(composer: Any?, flags: Any?): Any? {
        // The eight no-argument actions are positional and share one type, so reordering them here
        // would attach actions to the wrong handlers without any compile error.
        return titleActionsRestart(this.title, this.flag1, this.flag2, this.flag3, this.onAction1, this.onAction2, this.onAction3, this.onAction4, this.onAction5, this.onAction6, this.onAction7, this.onAction8, this.value1, this.value2, this.value3, composer as Composer, (flags as Int).toInt())
    }
}
