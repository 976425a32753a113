/*
 * Binds one audio track to a selection callback as a zero-argument function.
 */
package com.zenvaria.tv.ui.screens.player

internal class AudioTrackClick(
    private val onSelectAudio: (AudioTrackInfo) -> Unit,
    private val track: AudioTrackInfo,
) : Function0<Unit> {
    override fun invoke() {
        onSelectAudio(track)
    }
}
