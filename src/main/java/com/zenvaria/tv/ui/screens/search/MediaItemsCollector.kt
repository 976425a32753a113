/*
 * Reloads the browse categories whenever a media item list is emitted, without reading the list.
 */
package com.zenvaria.tv.ui.screens.search

import com.zenvaria.tv.data.model.MediaItem
import kotlinx.coroutines.flow.FlowCollector

internal class MediaItemsCollector(
    private val viewModel: SearchViewModel
) : FlowCollector<List<MediaItem>> {
    override suspend fun emit(value: List<MediaItem>) {
        viewModel.loadBrowseCategories()
    }
}
