package com.zenvaria.tv.data.repository

import com.zenvaria.tv.data.model.MediaItem
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** The active profile's watchlist. */
@Singleton
class WatchlistRepository @Inject constructor() {
    private val _watchlistItems = MutableStateFlow<List<MediaItem>>(emptyList())
    val watchlistItems: StateFlow<List<MediaItem>> = _watchlistItems.asStateFlow()

    fun clearWatchlistCache() {
        _watchlistItems.value = emptyList()
    }
}
