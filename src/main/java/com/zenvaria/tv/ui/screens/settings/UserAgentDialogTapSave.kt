/*
 * A pointer-input handler that calls onSave on each tap, passing the text held in the shared
 * state.
 */
package com.zenvaria.tv.ui.screens.settings

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

internal class UserAgentDialogTapSave(
    private val onSave: (String) -> Unit,
    private val value: MutableState<String>,
) : suspend (PointerInputScope) -> Unit {

    override suspend fun invoke(scope: PointerInputScope) {
        // The state is read inside the tap callback, so each tap saves the value as it is at that
        // moment, not as it was at construction.
        scope.detectTapGestures(onTap = { onSave(value.value) })
    }
}
