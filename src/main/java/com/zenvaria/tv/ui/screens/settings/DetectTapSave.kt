/*
 * Turns each tap inside a pointer-input block into a save callback carrying the current text and
 * event selection.
 */
package com.zenvaria.tv.ui.screens.settings

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

/** External tap detector for the Save button. */
private suspend fun PointerInputScope.detectTapSave(
    onSave: (String, Set<String>) -> Unit,
    value: MutableState<String>,
    selectedEvents: MutableState<Set<String>>
) {
    // Both states are read when the tap happens, not when detection starts.
    detectTapGestures(onTap = { onSave(value.value, selectedEvents.value) })
}
