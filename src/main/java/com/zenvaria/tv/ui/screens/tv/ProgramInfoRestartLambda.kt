/*
 * Keeps the arguments of a programInfoRestart call for re-invocation with a new composer and flag
 * value.
 */
package com.zenvaria.tv.ui.screens.tv

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import com.zenvaria.tv.data.model.IptvProgram

class ProgramInfoRestartLambda(
    val program: IptvProgram,
    val program2: IptvProgram,
    val time: Long,
    val flag1: Boolean,
    val flag2: Boolean,
    val modifier: Modifier,
    val value1: Int,
    val value2: Int,
) : Function2<Any?, Any?, Any?> {
    override fun invoke(composer: Any?, flags: Any?): Any? {
        // program and program2 share a type, so swapping them here would compile unnoticed.
        return programInfoRestart(this.program, this.program2, this.time, this.flag1, this.flag2, this.modifier, this.value1, this.value2, composer as Composer, (flags as Int).toInt())
    }
}
