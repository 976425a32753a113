package com.zenvaria.tv.ui.screens.player

import androidx.compose.runtime.Composer
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.vector.ImageVector

// Recomposition lambda that redraws the button with the captured arguments.
fun PlayerScreenLambda4(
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
    index: Int,
    count: Int,
    selectedIndex: Int
): (Composer, Int) -> Unit = { composer, changed ->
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
        index,
        count,
        selectedIndex,
        composer,
        changed
    )
}
