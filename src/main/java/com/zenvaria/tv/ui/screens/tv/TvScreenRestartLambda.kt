/*
 * Holds the arguments of a tvScreenRestart call so that invoking it reruns the call with the same
 * model, profile, texts and actions.
 */
package com.zenvaria.tv.ui.screens.tv

import androidx.compose.runtime.Composer
import com.zenvaria.tv.data.model.Profile

class TvScreenRestartLambda(
    val model: TvViewModel,
    val profile: Profile,
    val text1: String,
    val text2: String,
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
        // Only the composer and flags change between calls. text1 and text2, and all eight
        // actions, are matched purely by position, so their order here must follow the fields.
        return tvScreenRestart(this.model, this.profile, this.text1, this.text2, this.onAction1, this.onAction2, this.onAction3, this.onAction4, this.onAction5, this.onAction6, this.onAction7, this.onAction8, this.value1, this.value2, this.value3, composer as Composer, (flags as Int).toInt())
    }
}
