/*
 * Records rowIdx into the shared focusedRowIndex whenever this row or a descendant holds focus;
 * losing focus leaves the value unchanged.
 */
package com.zenvaria.tv.ui.screens.discover

import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.focus.FocusState

internal class FocusedRowCallback(
    private val rowIdx: Int,
    private val focusedRowIndex: MutableIntState
) : (FocusState) -> Unit {
    override fun invoke(focusState: FocusState) {
        if (focusState.hasFocus) focusedRowIndex.intValue = rowIdx
    }
}
