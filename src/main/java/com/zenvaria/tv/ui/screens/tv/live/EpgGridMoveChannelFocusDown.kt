/*
 * Moves channel-list focus one row down when invoked. It calls moveChannelFocus with a step of 1
 * and returns that call's Boolean result unchanged. It holds the same selection, focus-state,
 * scroll-state and requester references as EpgGridMoveChannelFocusUp and passes them in the same
 * order; only the final step argument differs.
 */
package com.zenvaria.tv.ui.screens.tv.live

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope

internal class EpgGridMoveChannelFocusDown(
    selectedChannelId: String?,
    channels: List<EnrichedChannel>,
    onMoveUpFromTopOfChannels: () -> Unit,
    activeChannelFocusIdState: MutableState<String?>,
    onChannelFocused: (EnrichedChannel) -> Unit,
    scope: CoroutineScope,
    pendingChannelFocusIdState: MutableState<String?>,
    channelListState: LazyListState,
    channelFocusRequesters: SnapshotStateMap<String, FocusRequester>,
    firstChannelFocusRequester: FocusRequester,
    selectedChannelFocusRequester: FocusRequester
) : () -> Boolean {
    private val selectedChannelId: String? = selectedChannelId
    private val channels: List<EnrichedChannel> = channels
    private val onMoveUpFromTopOfChannels: () -> Unit = onMoveUpFromTopOfChannels
    private val activeChannelFocusIdState: MutableState<String?> = activeChannelFocusIdState
    private val onChannelFocused: (EnrichedChannel) -> Unit = onChannelFocused
    private val scope: CoroutineScope = scope
    private val pendingChannelFocusIdState: MutableState<String?> = pendingChannelFocusIdState
    private val channelListState: LazyListState = channelListState
    private val channelFocusRequesters: SnapshotStateMap<String, FocusRequester> = channelFocusRequesters
    private val firstChannelFocusRequester: FocusRequester = firstChannelFocusRequester
    private val selectedChannelFocusRequester: FocusRequester = selectedChannelFocusRequester

    override fun invoke(): Boolean {
        // Argument order must match moveChannelFocus. activeChannelFocusIdState and
        // pendingChannelFocusIdState share a type, and so do firstChannelFocusRequester and
        // selectedChannelFocusRequester. Swapping either pair still compiles but hands the wrong
        // state or requester to the helper.
        return moveChannelFocus(
            selectedChannelId,
            channels,
            onMoveUpFromTopOfChannels,
            activeChannelFocusIdState,
            onChannelFocused,
            scope,
            pendingChannelFocusIdState,
            channelListState,
            channelFocusRequesters,
            firstChannelFocusRequester,
            selectedChannelFocusRequester,
            1
        )
    }
}
