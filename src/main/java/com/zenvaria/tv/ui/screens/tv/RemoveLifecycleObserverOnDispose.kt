/*
 * Unregisters a lifecycle observer when its effect leaves composition, so the owner stops calling
 * it after the screen is gone.
 */
package com.zenvaria.tv.ui.screens.tv

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class RemoveLifecycleObserverOnDispose(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {

    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
