/*
 * Turns a span function of scope, index and item into the scope-and-index form a TV lazy grid
 * takes, fetching the item from the list by index.
 */
package com.zenvaria.tv.ui.screens.watchlist

import androidx.tv.foundation.lazy.grid.TvGridItemSpan
import androidx.tv.foundation.lazy.grid.TvLazyGridItemSpanScope
import com.zenvaria.tv.data.model.MediaItem

class IndexedItemSpan(
    private val span: (TvLazyGridItemSpanScope, Int, Any) -> TvGridItemSpan,
    private val items: List<MediaItem>,
) : (TvLazyGridItemSpanScope, Int) -> TvGridItemSpan {
    override fun invoke(scope: TvLazyGridItemSpanScope, index: Int): TvGridItemSpan {
        return span(scope, index, items[index])
    }
}
