package com.zenvaria.tv.ui.screens.settings

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

/** Dismisses the sync server URL dialog on a tap. */
internal suspend fun PointerInputScope.syncServerUrlTapDismiss(onDismiss: () -> Unit) {
    // Any tap in this pointer area dismisses; the tap position is not checked.
    detectTapGestures(onTap = { onDismiss() })
}
