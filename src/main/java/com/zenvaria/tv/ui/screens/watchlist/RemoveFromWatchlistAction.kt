/*
 * Callback that asks the view model to remove the captured item from the watchlist.
 */
package com.zenvaria.tv.ui.screens.watchlist

import com.zenvaria.tv.data.model.MediaItem

internal class RemoveFromWatchlistAction(
    private val viewModel: WatchlistViewModel,
    private val item: MediaItem,
) : () -> Unit {
    override fun invoke() {
        viewModel.removeFromWatchlist(item)
    }
}
