package com.zenvaria.tv.ui.screens.tv.live

import androidx.compose.runtime.MutableState

/**
 * Focus handler for a channel row. It filters focus events while a programmatic move is pending.
 */
internal class ChannelFocusCallback(
    private val ch: EnrichedChannel,
    private val onChannelFocused: (EnrichedChannel) -> Unit,
    private val pendingChannelFocusId: MutableState<String?>,
    private val activeChannelFocusId: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        val pendingId = pendingChannelFocusId.value
        // Ignore focus events for other channels while a programmatic focus move is pending
        if (pendingId != null && pendingId != ch.id) return
        // The awaited channel has arrived, or nothing was pending, so clearing the pending id lets
        // later focus events through.
        pendingChannelFocusId.value = null
        // State is updated before onChannelFocused runs.
        activeChannelFocusId.value = ch.id
        onChannelFocused(ch)
    }
}
