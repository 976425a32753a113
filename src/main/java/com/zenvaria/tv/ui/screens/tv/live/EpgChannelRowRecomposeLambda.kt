/*
 * Captures every argument of one EPG channel row, plus the changed and flags Int values, and
 * replays them into recomposeEpgChannelRow when invoked with a Composer and an Int. Because it
 * implements Function2<Composer, Int, Unit>, it can be handed to any caller that expects that
 * shape. Each invoke forwards the same references held since construction, so the row function
 * sees the callbacks, lists and maps captured then, not any newer ones.
 */
package com.zenvaria.tv.ui.screens.tv.live

import androidx.compose.runtime.Composer
import com.zenvaria.tv.data.model.IptvProgram

public class EpgChannelRowRecomposeLambda(
    channel: EnrichedChannel,
    ids: List<String>,
    firstTime: Long,
    secondTime: Long,
    thirdTime: Long,
    firstSize: Float,
    secondSize: Float,
    firstFlag: Boolean,
    secondFlag: Boolean,
    thirdFlag: Boolean,
    thirdSize: Float,
    onEpisodeAction: (Int, LiveGuideEpisode) -> Unit,
    firstAction: () -> Unit,
    onTimedChannelAction: (
        Long,
        EnrichedChannel,
    ) -> Unit,
    secondAction: () -> Unit,
    index: Int,
    slices: Map<String, EpgProgramSlice>,
    programs: Map<String, IptvProgram?>,
    changed: Int,
    flags: Int,
) : Function2<Composer, Int, Unit> {
    private val channel: EnrichedChannel = channel
    private val ids: List<String> = ids
    private val firstTime: Long = firstTime
    private val secondTime: Long = secondTime
    private val thirdTime: Long = thirdTime
    private val firstSize: Float = firstSize
    private val secondSize: Float = secondSize
    private val firstFlag: Boolean = firstFlag
    private val secondFlag: Boolean = secondFlag
    private val thirdFlag: Boolean = thirdFlag
    private val thirdSize: Float = thirdSize
    private val onEpisodeAction:
        (Int, LiveGuideEpisode) -> Unit =
        onEpisodeAction
    private val firstAction: () -> Unit = firstAction
    private val onTimedChannelAction:
        (
            Long, EnrichedChannel,
        ) -> Unit =
        onTimedChannelAction
    private val secondAction: () -> Unit = secondAction
    private val index: Int = index
    /**
     * The slices and programs maps are forwarded without any lookup here; a programs entry may
     * hold null, as its value type allows.
     */
    private val slices: Map<String, EpgProgramSlice> = slices
    private val programs: Map<String, IptvProgram?> = programs
    /**
     * changed and flags are never read in this class; they only travel to recomposeEpgChannelRow,
     * ahead of composer and force.
     */
    private val changed: Int = changed
    private val flags: Int = flags

    override fun invoke(composer: Composer, force: Int) {
        // Order matters here. Three Long times, three Float sizes and three Boolean flags sit side
        // by side, so swapping two of the same type compiles but passes the wrong value. composer
        // and force always come last.
        return recomposeEpgChannelRow(
            channel,
            ids,
            firstTime,
            secondTime,
            thirdTime,
            firstSize,
            secondSize,
            firstFlag,
            secondFlag,
            thirdFlag,
            thirdSize,
            onEpisodeAction,
            firstAction,
            onTimedChannelAction,
            secondAction,
            index,
            slices,
            programs,
            changed,
            flags,
            composer,
            force,
        )
    }
}
