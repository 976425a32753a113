/*
 * A pointer-input handler that calls onDismiss on every tap detected in its scope.
 */
package com.zenvaria.tv.ui.screens.settings

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

internal class UserAgentDialogTapDismiss(
    private val onDismiss: () -> Unit,
) : suspend (PointerInputScope) -> Unit {

    override suspend fun invoke(scope: PointerInputScope) {
        // detectTapGestures suspends while it listens, so this keeps running until the
        // pointer-input block is cancelled.
        scope.detectTapGestures(onTap = { onDismiss() })
    }
}
