/*
 * Disposes an effect by removing the observer from the owner's lifecycle, so it stops getting
 * events once the effect leaves.
 */
package com.zenvaria.tv.ui.screens.watchlist

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver

class ObserverDisposable(
    private val lifecycleOwner: androidx.lifecycle.LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
