/*
 * Moves focus to a target row of the EPG. It first tries requestNearestProgramFocus with the row
 * index and the anchor start minute. If that reports false, the index is clamped and
 * keepChannelFocus handles focus in the channel list, and the EPG is then exited for that channel.
 */
package com.zenvaria.tv.ui.screens.tv.live

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope

internal class RequestRowFocusCallback(
    private val channels: List<EnrichedChannel>,
    private val onExitEpg: (EnrichedChannel?) -> Unit,
    private val programFocusTargets: SnapshotStateMap<String, List<ProgramFocusTarget>>,
    private val programFocusRequesters: SnapshotStateMap<String, List<FocusRequester>>,
    private val scope: CoroutineScope,
    private val channelListState: LazyListState,
    private val onChannelFocused: (EnrichedChannel) -> Unit,
    private val activeChannelFocusId: MutableState<String?>,
    private val pendingChannelFocusId: MutableState<String?>,
    private val channelFocusRequesters: SnapshotStateMap<String, FocusRequester>,
    private val firstChannelFocusRequester: FocusRequester,
    private val selectedChannelId: String?,
    private val selectedChannelFocusRequester: FocusRequester,
) : (Int, Int) -> Boolean {
    override fun invoke(targetRowIdx: Int, anchorStartMin: Int): Boolean {
        // Returns whether a program focus request was made for targetRowIdx near anchorStartMin.
        val requested = requestNearestProgramFocus(
            channels,
            programFocusTargets,
            programFocusRequesters,
            scope,
            channelListState,
            targetRowIdx,
            anchorStartMin
        )
        // The fallback applies only when no program target was requested.
        if (!requested) {
            // Example: with 10 channels, 12 becomes 9 and -1 becomes 0. This needs a non-empty
            // list, because coerceIn rejects the range 0 to -1.
            val clampedIdx = targetRowIdx.coerceIn(0, channels.lastIndex)
            keepChannelFocus(
                channels,
                onChannelFocused,
                scope,
                activeChannelFocusId,
                pendingChannelFocusId,
                channelListState,
                channelFocusRequesters,
                firstChannelFocusRequester,
                selectedChannelId,
                selectedChannelFocusRequester,
                clampedIdx
            )
            // Reports the channel at the clamped index, which is the same row keepChannelFocus
            // received.
            onExitEpg(channels.getOrNull(clampedIdx))
        }
        // Returns true whether or not a program focus request was made.
        return true
    }
}
