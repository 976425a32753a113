/*
 * Releases the shared player when its effect leaves composition, setting the released flag first
 * so callbacks that check it, such as TvScreenListener's, return early.
 */
package com.zenvaria.tv.ui.screens.tv

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer

class ReleasePlayerOnDispose(
    private val isPlayerReleasedState: MutableState<Boolean>,
    private val exoPlayerState: MutableState<ExoPlayer?>
) : DisposableEffectResult {

    override fun dispose() {
        isPlayerReleasedState.value = true
        exoPlayerState.value?.release()
        exoPlayerState.value = null
    }
}
