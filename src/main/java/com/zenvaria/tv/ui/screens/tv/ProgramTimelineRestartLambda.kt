/*
 * Stores the arguments of a programTimelineRestart call so that invoking it repeats the call with
 * them.
 */
package com.zenvaria.tv.ui.screens.tv

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import com.zenvaria.tv.data.model.IptvProgram

class ProgramTimelineRestartLambda(
    val items: List<Any?>,
    val program: IptvProgram,
    val programs: List<Any?>,
    val time1: Long,
    val time2: Long,
    val time3: Long,
    val fraction: Float,
    val flag1: Boolean,
    val flag2: Boolean,
    val modifier: Modifier,
    val value1: Int,
    val value2: Int,
) : Function2<Any?, Any?, Any?> {
    override fun invoke(composer: Any?, flags: Any?): Any? {
        // The three Long times and the two flags are passed in field order, and the compiler
        // cannot catch a swap among same-typed values. A non-Composer composer or non-Int flags
        // throws.
        return programTimelineRestart(this.items, this.program, this.programs, this.time1, this.time2, this.time3, this.fraction, this.flag1, this.flag2, this.modifier, this.value1, this.value2, composer as Composer, (flags as Int).toInt())
    }
}
