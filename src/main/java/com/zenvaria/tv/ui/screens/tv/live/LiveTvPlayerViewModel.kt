package com.zenvaria.tv.ui.screens.tv.live

import androidx.lifecycle.ViewModel
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** The live-TV mini player that keeps a channel playing over other screens. */
@HiltViewModel
class LiveTvPlayerViewModel @Inject constructor() : ViewModel() {
    data class MiniPlayerState(
        val isActive: Boolean = false,
        val channelId: String? = null,
        val streamUrl: String? = null,
        val channelName: String? = null,
        val programTitle: String? = null,
    )

    private val _state = MutableStateFlow(MiniPlayerState())
    val state: StateFlow<MiniPlayerState> = _state.asStateFlow()

    /** Starts the channel chosen on Home in the mini player. */
    fun playFromHome(channelId: String, streamUrl: String, channelName: String, programTitle: String) {
        _state.value = MiniPlayerState(true, channelId, streamUrl, channelName, programTitle)
    }

    fun dismiss() {
        _state.value = MiniPlayerState()
    }
}
