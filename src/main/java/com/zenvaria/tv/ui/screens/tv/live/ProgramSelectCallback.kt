/*
 * Runs when a program is chosen in a channel's EPG row. It reports the exit, forwards the channel
 * and program, and then lets keepChannelFocus handle focus for row idx. It works on the same
 * shared focus ids, list state and requesters as the other channel callbacks.
 */
package com.zenvaria.tv.ui.screens.tv.live

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.focus.FocusRequester
import com.zenvaria.tv.data.model.IptvProgram
import kotlinx.coroutines.CoroutineScope

internal class ProgramSelectCallback(
    private val onExitEpg: (EnrichedChannel?) -> Unit,
    private val ch: EnrichedChannel,
    private val onProgramSelect: (EnrichedChannel, IptvProgram?) -> Unit,
    private val idx: Int,
    private val channels: List<EnrichedChannel>,
    private val onChannelFocused: (EnrichedChannel) -> Unit,
    private val scope: CoroutineScope,
    private val activeChannelFocusId: MutableState<String?>,
    private val pendingChannelFocusId: MutableState<String?>,
    private val channelListState: LazyListState,
    private val channelFocusRequesters: SnapshotStateMap<String, FocusRequester>,
    private val firstChannelFocusRequester: FocusRequester,
    private val selectedChannelId: String?,
    private val selectedChannelFocusRequester: FocusRequester,
) : (IptvProgram?) -> Unit {
    override fun invoke(program: IptvProgram?) {
        // Runs first, so onExitEpg sees the channel before the selection is delivered.
        onExitEpg(ch)
        // program may be null, and it is passed on unchanged with the row's channel.
        onProgramSelect(ch, program)
        // Runs after both callbacks, so any state they change is in place before keepChannelFocus
        // receives idx.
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
            idx
        )
    }
}
