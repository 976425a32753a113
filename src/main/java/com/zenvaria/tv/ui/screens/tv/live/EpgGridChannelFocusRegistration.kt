/*
 * When invoked, registers a channel's FocusRequester in a shared snapshot map keyed by channel id.
 */
package com.zenvaria.tv.ui.screens.tv.live

import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.focus.FocusRequester

internal class EpgGridChannelFocusRegistration(
    channelFocusRequesters: SnapshotStateMap<String, FocusRequester>,
    ch: EnrichedChannel,
    channelFocusRequester: FocusRequester
) : () -> Unit {
    private val channelFocusRequesters: SnapshotStateMap<String, FocusRequester> = channelFocusRequesters
    private val ch: EnrichedChannel = ch
    private val channelFocusRequester: FocusRequester = channelFocusRequester

    override fun invoke() {
        // A later call for the same id replaces the earlier requester, so the map keeps one
        // requester per channel id.
        channelFocusRequesters[ch.id] = channelFocusRequester
    }
}
