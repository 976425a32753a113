package com.zenvaria.tv.ui.screens.player

import android.app.Activity
import androidx.compose.runtime.DisposableEffectResult

/**
 * Restore the original orientation when leaving the player.
 */
class PlayerOrientationRestore(
    private val previousOrientation: Int?,
    private val activity: Activity
) : DisposableEffectResult {
    /**
     * Runs when the effect leaves composition; a null orientation leaves the activity unchanged.
     */
    override fun dispose() {
        previousOrientation?.let { activity.requestedOrientation = it }
    }
}
