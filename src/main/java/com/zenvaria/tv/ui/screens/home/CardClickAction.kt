/*
 * Routes a card click: pending items go to the pending-click callback when one is set, otherwise
 * to the normal item callback.
 */
package com.zenvaria.tv.ui.screens.home

import androidx.compose.runtime.State
import com.zenvaria.tv.data.model.MediaItem

private class CardClickAction(
    private val itemIsPending: Boolean,
    private val latestOnPendingItemClick: State<((MediaItem) -> Unit)?>,
    private val item: MediaItem,
    private val latestOnItemClick: State<(MediaItem) -> Unit>,
) : () -> Unit {
    override fun invoke() {
        // Callbacks are read from State at click time, so the latest ones run.
        if (itemIsPending && latestOnPendingItemClick.value != null) {
            latestOnPendingItemClick.value!!(item)
        } else {
            latestOnItemClick.value(item)
        }
    }
}
