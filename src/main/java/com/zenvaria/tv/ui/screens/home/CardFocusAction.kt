/*
 * Reports a focused card and its index through whatever callback the State holds at the moment
 * focus fires.
 */
package com.zenvaria.tv.ui.screens.home

import androidx.compose.runtime.State
import com.zenvaria.tv.data.model.MediaItem

private class CardFocusAction(
    private val latestOnItemFocused: State<(MediaItem, Int) -> Unit>,
    private val item: MediaItem,
    private val index: Int,
) : () -> Unit {
    override fun invoke() {
        latestOnItemFocused.value(item, index)
    }
}
