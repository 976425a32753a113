/*
 * Forwards a row's focus to onChannelFocused, but only while the grid's focus mode is Epg.
 */
package com.zenvaria.tv.ui.screens.tv.live

internal class EpgFocusCallback(
    private val focusMode: EpgGridFocusMode,
    private val onChannelFocused: (EnrichedChannel) -> Unit,
    private val ch: EnrichedChannel,
) : () -> Unit {
    override fun invoke() {
        if (focusMode == EpgGridFocusMode.Epg) onChannelFocused(ch)
    }
}
