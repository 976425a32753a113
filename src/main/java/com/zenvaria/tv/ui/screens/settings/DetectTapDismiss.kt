/*
 * Turns every tap inside a pointer-input block into a dismiss callback.
 */
package com.zenvaria.tv.ui.screens.settings

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

/** Dismisses the dialog on any tap. */
private suspend fun PointerInputScope.detectTapDismiss(onDismiss: () -> Unit) {
    // Keeps handling taps until its pointer-input coroutine is cancelled.
    detectTapGestures(onTap = { onDismiss() })
}
