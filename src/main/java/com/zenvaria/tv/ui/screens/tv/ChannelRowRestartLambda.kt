/*
 * Keeps the full argument set of a channelRowRestart call so that invoking it repeats the call
 * with those values.
 */
package com.zenvaria.tv.ui.screens.tv

import androidx.compose.runtime.Composer
import com.zenvaria.tv.data.model.IptvChannel
import com.zenvaria.tv.data.model.IptvProgram

class ChannelRowRestartLambda(
    val channel: IptvChannel,
    val channels: List<Any?>,
    val program: IptvProgram,
    val programs: List<Any?>,
    val flag1: Boolean,
    val flag2: Boolean,
    val flag3: Boolean,
    val flag4: Boolean,
    val time1: Long,
    val time2: Long,
    val time3: Long,
    val fraction: Float,
    val flag5: Boolean,
    val onClick: () -> Any?,
    val value1: Int,
    val value2: Int,
    val value3: Int,
) : Function2<Any?, Any?, Any?> {
    override fun invoke(composer: Any?, flags: Any?): Any? {
        // time1, time2 and time3 are all Long and the five flags are all Boolean, so a wrong order
        // in this list compiles but silently mixes them up. The composer must be a Composer and
        // flags an Int, or the casts throw.
        return channelRowRestart(this.channel, this.channels, this.program, this.programs, this.flag1, this.flag2, this.flag3, this.flag4, this.time1, this.time2, this.time3, this.fraction, this.flag5, this.onClick, this.value1, this.value2, this.value3, composer as Composer, (flags as Int).toInt())
    }
}
