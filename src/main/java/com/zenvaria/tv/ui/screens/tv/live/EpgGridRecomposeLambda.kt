/*
 * Stores the EPG grid's full argument list, including its modifier and three Int values, and
 * replays it into recomposeEpgGrid whenever it is invoked with a Composer and an Int. As a
 * Function2<Composer, Int, Unit>, it can be handed to any caller expecting that shape. Each invoke
 * passes the same references captured at construction, so the grid gets the callbacks, maps and
 * set held when the object was built.
 */
package com.zenvaria.tv.ui.screens.tv.live

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

public class EpgGridRecomposeLambda(
    ids: List<String>,
    timeMillis: Long,
    slices: Map<String, EpgProgramSlice>,
    text: String,
    firstIndex: Int,
    secondIndex: Int,
    focusMode: EpgGridFocusMode,
    onEpisodeAction: (Int, LiveGuideEpisode) -> Unit,
    onTimedChannelAction: (
        Long,
        EnrichedChannel,
    ) -> Unit,
    onChannelAction: (EnrichedChannel) -> Unit,
    onIdAction: (String) -> Unit,
    idSet: Set<String>,
    firstFlag: Boolean,
    secondFlag: Boolean,
    firstAction: () -> Unit,
    secondAction: () -> Unit,
    onSecondChannelAction: (EnrichedChannel) -> Unit,
    onSecondIdAction: (String) -> Unit,
    optionalText: String?,
    modifier: Modifier,
    changed: Int,
    changed1: Int,
    defaultFlags: Int,
) : Function2<Composer, Int, Unit> {
    private val ids: List<String> = ids
    private val timeMillis: Long = timeMillis
    private val slices: Map<String, EpgProgramSlice> = slices
    private val text: String = text
    private val firstIndex: Int = firstIndex
    private val secondIndex: Int = secondIndex
    private val focusMode: EpgGridFocusMode = focusMode
    private val onEpisodeAction:
        (Int, LiveGuideEpisode) -> Unit =
        onEpisodeAction
    private val onTimedChannelAction:
        (
            Long, EnrichedChannel,
        ) -> Unit =
        onTimedChannelAction
    private val onChannelAction: (EnrichedChannel) -> Unit = onChannelAction
    private val onIdAction: (String) -> Unit = onIdAction
    private val idSet: Set<String> = idSet
    private val firstFlag: Boolean = firstFlag
    private val secondFlag: Boolean = secondFlag
    private val firstAction: () -> Unit = firstAction
    private val secondAction: () -> Unit = secondAction
    private val onSecondChannelAction: (EnrichedChannel) -> Unit = onSecondChannelAction
    private val onSecondIdAction: (String) -> Unit = onSecondIdAction
    /**
     * Nullable; a null here is forwarded as is, not replaced by a default.
     */
    private val optionalText: String? = optionalText
    private val modifier: Modifier = modifier
    /**
     * changed, changed1 and defaultFlags are three Int values that are never read here. They reach
     * recomposeEpgGrid in this order, right before composer and force, so their relative order is
     * the one thing this class must keep.
     */
    private val changed: Int = changed
    private val changed1: Int = changed1
    private val defaultFlags: Int = defaultFlags

    /**
     * composer and force are the only arguments not fixed at construction. force is whatever Int
     * the caller supplies on each invoke.
     */
    override fun invoke(composer: Composer, force: Int) {
        // Argument order must match recomposeEpgGrid exactly. Several neighbours share a type: the
        // two Int indices, the two Boolean flags, the two () -> Unit actions, the two channel
        // handlers and the two String handlers. A swap there still compiles but routes values to
        // the wrong handler. composer and force always go last.
        return recomposeEpgGrid(
            ids,
            timeMillis,
            slices,
            text,
            firstIndex,
            secondIndex,
            focusMode,
            onEpisodeAction,
            onTimedChannelAction,
            onChannelAction,
            onIdAction,
            idSet,
            firstFlag,
            secondFlag,
            firstAction,
            secondAction,
            onSecondChannelAction,
            onSecondIdAction,
            optionalText,
            modifier,
            changed,
            changed1,
            defaultFlags,
            composer,
            force,
        )
    }
}
