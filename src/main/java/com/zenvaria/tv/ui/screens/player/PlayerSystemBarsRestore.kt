/*
 * Serves as the cleanup result of a disposable effect: on disposal it makes the system bars
 * visible again, except when the device type is TV or the window is null.
 */
package com.zenvaria.tv.ui.screens.player

import android.view.Window
import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.zenvaria.tv.util.DeviceType

/**
 * Show system bars again when leaving player (mobile only)
 */
class PlayerSystemBarsRestore(
    private val window: Window?,
    private val deviceType: DeviceType
) : DisposableEffectResult {
    override fun dispose() {
        if (window != null && deviceType != DeviceType.TV) {
            WindowInsetsControllerCompat(window, window.decorView).show(WindowInsetsCompat.Type.systemBars())
        }
    }
}
