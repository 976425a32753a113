/*
 * Wraps moveChannelFocus as a Boolean callback, with the direction fixed at 5. MoveChannelFocusUp
 * is identical except that it passes -5. Every other argument, including the shared active and
 * pending focus ids, the list state and the requesters, is forwarded unchanged.
 */
package com.zenvaria.tv.ui.screens.tv.live

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope

internal class MoveChannelFocusDown(
    private val selectedChannelId: String?,
    private val channels: List<EnrichedChannel>,
    private val onMoveUpFromTopOfChannels: () -> Unit,
    private val activeChannelFocusId: MutableState<String?>,
    private val onChannelFocused: (EnrichedChannel) -> Unit,
    private val scope: CoroutineScope,
    private val pendingChannelFocusId: MutableState<String?>,
    private val channelListState: LazyListState,
    private val channelFocusRequesters: SnapshotStateMap<String, FocusRequester>,
    private val firstChannelFocusRequester: FocusRequester,
    private val selectedChannelFocusRequester: FocusRequester,
) : () -> Boolean {
    /**
     * The Boolean from moveChannelFocus is returned as is. onMoveUpFromTopOfChannels is forwarded
     * even for this direction, and moveChannelFocus decides whether it runs.
     */
    override fun invoke(): Boolean = moveChannelFocus(
        selectedChannelId,
        channels,
        onMoveUpFromTopOfChannels,
        activeChannelFocusId,
        onChannelFocused,
        scope,
        pendingChannelFocusId,
        channelListState,
        channelFocusRequesters,
        firstChannelFocusRequester,
        selectedChannelFocusRequester,
        direction = 5
    )
}
