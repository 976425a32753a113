package com.zenvaria.tv.ui.screens.player

import androidx.compose.runtime.Composer
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.vector.ImageVector

// Recomposition lambda that redraws the button with the captured arguments.
fun dpadButtonRestart(
    vector: ImageVector,
    label: String,
    focusRequester: FocusRequester,
    width: Float,
    height: Float,
    onSelect: (Any?) -> Unit,
    onLeft: () -> Unit,
    onRight: () -> Unit,
    onUp: () -> Unit,
    onDown: () -> Unit,
    onEnter: () -> Unit,
    changed: Int,
    changed1: Int,
    default: Int
): (Composer, Int) -> Unit = { composer, force ->
    DpadButton(
        vector,
        label,
        focusRequester,
        width,
        height,
        onSelect,
        onLeft,
        onRight,
        onUp,
        onDown,
        onEnter,
        changed,
        changed1,
        default,
        composer,
        force
    )
}
