/*
 * When invoked, passes the captured channel's id to the supplied favorite-toggle callback.
 */
package com.zenvaria.tv.ui.screens.tv.live

internal class EpgGridChannelFavoriteToggleAction(
    onChannelFavoriteToggle: (String) -> Unit,
    ch: EnrichedChannel
) : () -> Unit {
    private val onChannelFavoriteToggle: (String) -> Unit = onChannelFavoriteToggle
    private val ch: EnrichedChannel = ch

    override fun invoke() {
        onChannelFavoriteToggle(ch.id)
    }
}
