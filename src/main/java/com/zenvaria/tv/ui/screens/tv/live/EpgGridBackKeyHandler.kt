/*
 * Handles Back and Escape in the EPG grid and reports the event as consumed. On key-down of either
 * key in Epg focus mode, it leaves the guide and moves focus back to the selected channel; in any
 * other mode it runs the move-left callback instead. Every other event returns false and passes
 * on, including key-up of Back or Escape.
 */
package com.zenvaria.tv.ui.screens.tv.live

import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

internal class EpgGridBackKeyHandler(
    focusMode: EpgGridFocusMode,
    onExitEpg: (EnrichedChannel?) -> Unit,
    selectedChannelId: String?,
    selectedChannelFocusRequester: FocusRequester,
    onMoveLeftFromChannels: () -> Unit,
    channels: List<EnrichedChannel>
) : (KeyEvent) -> Boolean {
    private val focusMode: EpgGridFocusMode = focusMode
    private val onExitEpg: (EnrichedChannel?) -> Unit = onExitEpg
    private val selectedChannelId: String? = selectedChannelId
    private val selectedChannelFocusRequester: FocusRequester = selectedChannelFocusRequester
    private val onMoveLeftFromChannels: () -> Unit = onMoveLeftFromChannels
    private val channels: List<EnrichedChannel> = channels

    override fun invoke(event: KeyEvent): Boolean {
        if (event.type == KeyEventType.KeyDown && (event.key == Key.Back || event.key == Key.Escape)) {
            if (focusMode == EpgGridFocusMode.Epg) {
                // Leave the guide with the selected channel, if it is still in the list
                onExitEpg(selectedChannelId?.let { id -> channels.firstOrNull { it.id == id } })
                // Focus is requested after onExitEpg has run. It happens even when the id lookup
                // found no channel and null was passed.
                selectedChannelFocusRequester.requestFocus()
            } else {
                onMoveLeftFromChannels()
            }
            return true
        }
        return false
    }
}
