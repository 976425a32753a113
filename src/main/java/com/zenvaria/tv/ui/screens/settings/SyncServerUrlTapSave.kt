package com.zenvaria.tv.ui.screens.settings

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

/** Saves the entered sync server URL on a tap. */
internal suspend fun PointerInputScope.syncServerUrlTapSave(
    onSave: (String) -> Unit,
    valueState: MutableState<String>
) {
    // The value is read when the tap happens, so the latest entered text is saved.
    detectTapGestures(onTap = { onSave(valueState.value) })
}
