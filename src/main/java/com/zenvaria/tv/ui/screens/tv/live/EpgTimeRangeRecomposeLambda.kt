/*
 * Holds two times, a size and two Int values, and passes them to recomposeEpgTimeRange together
 * with the Composer and Int given at invoke time.
 */
package com.zenvaria.tv.ui.screens.tv.live

import androidx.compose.runtime.Composer

public class EpgTimeRangeRecomposeLambda(
    firstTime: Long,
    secondTime: Long,
    size: Float,
    changed: Int,
    flags: Int,
) : Function2<Composer, Int, Unit> {
    private val firstTime: Long = firstTime
    private val secondTime: Long = secondTime
    private val size: Float = size
    private val changed: Int = changed
    private val flags: Int = flags

    override fun invoke(composer: Composer, force: Int) {
        // firstTime and secondTime are both Long, so swapping them would still compile.
        return recomposeEpgTimeRange(
            firstTime,
            secondTime,
            size,
            changed,
            flags,
            composer,
            force,
        )
    }
}
