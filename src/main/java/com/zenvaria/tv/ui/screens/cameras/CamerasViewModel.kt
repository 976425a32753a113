/*
 * Loads the camera list from FrigateRepository and exposes it as one immutable CamerasUiState
 * through a StateFlow. A load starts as soon as the view model is created. Each load replaces the
 * whole state with either the cameras or an error message.
 */
package com.zenvaria.tv.ui.screens.cameras

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zenvaria.tv.data.repository.FrigateCamera
import com.zenvaria.tv.data.repository.FrigateRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * The defaults start in the loading state, so the first frame shows the loading text before any
 * fetch ends.
 */
data class CamerasUiState(
    val isLoading: Boolean = true,
    val cameras: List<FrigateCamera> = emptyList(),
    val error: String? = null,
)

/** The cameras screen: the Frigate server's cameras. */
@HiltViewModel
class CamerasViewModel @Inject constructor(
    private val frigateRepository: FrigateRepository,
) : ViewModel() {
    private val _uiState = MutableStateFlow(CamerasUiState())
    val uiState: StateFlow<CamerasUiState> = _uiState.asStateFlow()

    init {
        load()
    }

    fun load() {
        // Marks the state as loading and clears any old error before the fetch, so a repeated load
        // shows the loading text again.
        _uiState.value = _uiState.value.copy(isLoading = true, error = null)
        viewModelScope.launch {
            // On success an empty list becomes the "No cameras found" error, so the screen shows
            // text instead of an empty grid. On failure the exception message is appended to the
            // error text.
            _uiState.value = runCatching { frigateRepository.getCameras() }.fold(
                onSuccess = { CamerasUiState(isLoading = false, cameras = it, error = if (it.isEmpty()) "No cameras found" else null) },
                onFailure = { CamerasUiState(isLoading = false, error = "Could not reach Frigate: ${it.message}") },
            )
        }
    }
}
