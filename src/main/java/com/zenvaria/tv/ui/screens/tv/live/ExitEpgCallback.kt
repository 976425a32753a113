/*
 * Handles leaving the EPG from one channel row and returns focus handling to the channel list. On
 * invoke it reports the row's channel to onExitEpg. It then passes the row index idx, the shared
 * active and pending focus ids, the list state and the focus requesters to keepChannelFocus.
 */
package com.zenvaria.tv.ui.screens.tv.live

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope

internal class ExitEpgCallback(
    private val onExitEpg: (EnrichedChannel?) -> Unit,
    private val ch: EnrichedChannel,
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
) : () -> Boolean {
    override fun invoke(): Boolean {
        // The exit is reported before the focus work is handed off.
        onExitEpg(ch)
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
        // Always returns true, whatever keepChannelFocus does.
        return true
    }
}
