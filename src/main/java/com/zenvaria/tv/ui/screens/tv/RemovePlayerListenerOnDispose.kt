/*
 * Detaches a TvScreenListener from the player on disposal, ending its error retries and resize
 * updates.
 */
package com.zenvaria.tv.ui.screens.tv

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

class RemovePlayerListenerOnDispose(
    private val player: ExoPlayer,
    private val listener: TvScreenListener
) : DisposableEffectResult {

    override fun dispose() {
        player.removeListener(listener)
    }
}
