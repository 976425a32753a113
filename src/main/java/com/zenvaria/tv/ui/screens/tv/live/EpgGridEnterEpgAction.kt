/*
 * Moves focus from a channel row into the program grid. On invoke it works out the current minute
 * offset inside the guide window and calls onEnterEpg with the channel. It then asks
 * requestNearestProgramFocus to focus a program of the channel at idx near that minute. If that
 * call returns false, keepChannelFocus runs with the channel focus state and requesters instead.
 * The method always returns true, so the caller treats the action as handled whether or not a
 * program took focus.
 */
package com.zenvaria.tv.ui.screens.tv.live

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope

internal class EpgGridEnterEpgAction(
    clockTickMillis: Long,
    windowStartMillis: Long,
    onEnterEpg: (EnrichedChannel) -> Unit,
    ch: EnrichedChannel,
    idx: Int,
    channels: List<EnrichedChannel>,
    programFocusTargets: SnapshotStateMap<String, List<ProgramFocusTarget>>,
    programFocusRequesters: SnapshotStateMap<String, List<FocusRequester>>,
    scope: CoroutineScope,
    channelListState: LazyListState,
    onChannelFocused: (EnrichedChannel) -> Unit,
    activeChannelFocusIdState: MutableState<String?>,
    pendingChannelFocusIdState: MutableState<String?>,
    channelFocusRequesters: SnapshotStateMap<String, FocusRequester>,
    firstChannelFocusRequester: FocusRequester,
    selectedChannelId: String?,
    selectedChannelFocusRequester: FocusRequester
) : () -> Boolean {
    private val clockTickMillis: Long = clockTickMillis
    private val windowStartMillis: Long = windowStartMillis
    private val onEnterEpg: (EnrichedChannel) -> Unit = onEnterEpg
    private val ch: EnrichedChannel = ch
    private val idx: Int = idx
    private val channels: List<EnrichedChannel> = channels
    private val programFocusTargets: SnapshotStateMap<String, List<ProgramFocusTarget>> = programFocusTargets
    private val programFocusRequesters: SnapshotStateMap<String, List<FocusRequester>> = programFocusRequesters
    private val scope: CoroutineScope = scope
    private val channelListState: LazyListState = channelListState
    private val onChannelFocused: (EnrichedChannel) -> Unit = onChannelFocused
    private val activeChannelFocusIdState: MutableState<String?> = activeChannelFocusIdState
    private val pendingChannelFocusIdState: MutableState<String?> = pendingChannelFocusIdState
    private val channelFocusRequesters: SnapshotStateMap<String, FocusRequester> = channelFocusRequesters
    private val firstChannelFocusRequester: FocusRequester = firstChannelFocusRequester
    private val selectedChannelId: String? = selectedChannelId
    private val selectedChannelFocusRequester: FocusRequester = selectedChannelFocusRequester

    override fun invoke(): Boolean {
        // Minutes elapsed between the start of the guide window and now
        val nowMin = ((clockTickMillis - windowStartMillis) / 60000L).toInt()
        // onEnterEpg is called before either focus helper, whatever those helpers later return.
        onEnterEpg(ch)
        if (!requestNearestProgramFocus(
                channels,
                programFocusTargets,
                programFocusRequesters,
                scope,
                channelListState,
                idx,
                nowMin
            )
        ) {
            // This runs only when requestNearestProgramFocus reports false. It receives idx as
            // well, so it works on the same channel the program search used.
            keepChannelFocus(
                channels,
                onChannelFocused,
                scope,
                activeChannelFocusIdState,
                pendingChannelFocusIdState,
                channelListState,
                channelFocusRequesters,
                firstChannelFocusRequester,
                selectedChannelId,
                selectedChannelFocusRequester,
                idx
            )
        }
        return true
    }
}
