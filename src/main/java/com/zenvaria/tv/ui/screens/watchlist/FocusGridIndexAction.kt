/*
 * Stores a fixed grid index into shared focus state when invoked, as a focus callback.
 */
package com.zenvaria.tv.ui.screens.watchlist

internal class FocusGridIndexAction(
    private val index: Int,
    private val focusedGridIndex: androidx.compose.runtime.MutableIntState,
) : () -> Unit {
    override fun invoke() {
        focusedGridIndex.intValue = index
    }
}
