/*
 * Exposes the repository's watchlist as items, and separately builds a map of logo URLs keyed
 * "mediaType_id". That map is filled once, when the view model is created. Removals and watched
 * toggles are launched in viewModelScope, so they are cancelled if the view model is cleared
 * first. The items list reflects a removal only through the repository's flow.
 */
package com.zenvaria.tv.ui.screens.watchlist

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zenvaria.tv.data.model.MediaItem
import com.zenvaria.tv.data.repository.MediaRepository
import com.zenvaria.tv.data.repository.WatchHistoryRepository
import com.zenvaria.tv.data.repository.WatchlistRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/** The saved titles of the active profile, with their logos; a title can be removed. */
@HiltViewModel
class WatchlistViewModel @Inject constructor(
    private val watchlistRepository: WatchlistRepository,
    private val mediaRepository: MediaRepository,
    val watchHistoryRepository: WatchHistoryRepository,
) : ViewModel() {
    val items: StateFlow<List<MediaItem>> = watchlistRepository.watchlistItems
    private val _logoUrls = MutableStateFlow<Map<String, String?>>(emptyMap())
    val logoUrls: StateFlow<Map<String, String?>> = _logoUrls

    init {
        viewModelScope.launch {
            // Logos are fetched one at a time, in list order. Only titles returned by
            // loadWatchlist at creation get an entry, because nothing else writes _logoUrls.
            watchlistRepository.loadWatchlist().forEach { item ->
                val key = "${item.mediaType}_${item.id}"
                // A failed lookup is stored as a null value rather than skipped, so the key is
                // still present in the map.
                val logo = runCatching { mediaRepository.getLogoUrl(item.mediaType, item.id) }.getOrNull()
                // Assigning a new map makes the StateFlow emit, so each logo shows up as soon as
                // it is fetched rather than after the whole list.
                _logoUrls.value = _logoUrls.value + (key to logo)
            }
        }
    }

    fun toggleWatched(item: MediaItem) {
        viewModelScope.launch { watchHistoryRepository.toggleWatched(item) }
    }

    fun removeFromWatchlist(item: MediaItem) {
        viewModelScope.launch { watchlistRepository.removeFromWatchlist(item.mediaType, item.id) }
    }
}
