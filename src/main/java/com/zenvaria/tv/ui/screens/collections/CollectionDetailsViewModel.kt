/*
 * Loads the members of one collection and publishes them as a single CollectionDetailsUiState. A
 * catalog id that matches a saved catalog loads that catalog's first page and uses its title. Any
 * other id is parsed as a number and loaded as a TMDB movie collection with a blank title.
 * Repeated calls with the id already loaded do nothing.
 */
package com.zenvaria.tv.ui.screens.collections

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zenvaria.tv.data.model.MediaItem
import com.zenvaria.tv.data.repository.CatalogRepository
import com.zenvaria.tv.data.repository.MediaRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * The defaults describe the loading state shown before and during a fetch.
 */
data class CollectionDetailsUiState(
    val isLoading: Boolean = true,
    val title: String = "",
    val items: List<MediaItem> = emptyList(),
    val error: String? = null,
)

/**
 * The members of one collection: a saved collection catalog (by its id) or a TMDB movie
 * collection (by its number).
 */
@HiltViewModel
class CollectionDetailsViewModel @Inject constructor(
    private val catalogRepository: CatalogRepository,
    private val mediaRepository: MediaRepository,
) : ViewModel() {
    private val _uiState = MutableStateFlow(CollectionDetailsUiState())
    val uiState: StateFlow<CollectionDetailsUiState> = _uiState
    /**
     * The id of the last load that was started, used to skip repeats from recomposition.
     */
    private var loadedId: String? = null

    fun load(catalogId: String) {
        // Because loadedId is set before the fetch finishes, a failed load is not run again for
        // the same id.
        if (loadedId == catalogId) return
        loadedId = catalogId
        // Resets to the default state, so the title, items and error of the previous collection
        // disappear while loading.
        _uiState.value = CollectionDetailsUiState()
        viewModelScope.launch {
            // A saved catalog whose id equals catalogId takes priority over the TMDB reading of
            // the id.
            val config = catalogRepository.getCatalogs().firstOrNull { it.id == catalogId }
            val result = runCatching {
                // Only the first page, capped at 100 items, is requested. For example, if the id
                // is "42" and no saved catalog has it, TMDB collection 42 is loaded. A non-numeric
                // id makes toInt throw inside runCatching and ends in the failure state.
                if (config != null) config.title to mediaRepository.loadCustomCatalogPage(config, 0, 100).items
                else "" to mediaRepository.getTmdbCollectionItems(catalogId.toInt())
            }
            // Success with no items becomes the "This collection is empty" error. Any failure
            // shows a fixed message without the exception text.
            _uiState.value = result.fold(
                onSuccess = { (title, items) ->
                    CollectionDetailsUiState(isLoading = false, title = title, items = items,
                        error = if (items.isEmpty()) "This collection is empty" else null)
                },
                onFailure = { CollectionDetailsUiState(isLoading = false, error = "Could not load this collection") },
            )
        }
    }
}
