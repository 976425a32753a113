/*
 * A focus callback that writes its fixed index into the shared focusedIndex when its element or a
 * child gains focus. Losing focus leaves the value unchanged.
 */
package com.zenvaria.tv.ui.screens.episeerr

import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.focus.FocusState

internal class FocusedIndexListener(
    private val index: Int,
    private val focusedIndex: MutableIntState
) : Function1<FocusState, Unit> {
    override fun invoke(focusState: FocusState) {
        if (focusState.hasFocus) {
            focusedIndex.intValue = index
        }
    }
}
