/*
 * Serves as a DisposableEffect result when there is nothing to clean up.
 */
package com.zenvaria.tv.ui.screens.tv

import androidx.compose.runtime.DisposableEffectResult

class EmptyOnDispose : DisposableEffectResult {

    override fun dispose() {}
}
