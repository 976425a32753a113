/*
 * Owns one ExoPlayer for live channels and a StateFlow that describes what it is playing. play
 * switches the player to a new stream unless that stream is already active; playFromHome makes the
 * same call. dismiss stops the player and resets the state to idle. The player is built on first
 * access to exoPlayer, and onCleared releases it only if it was built.
 */
package com.zenvaria.tv.ui.screens.tv.live

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.media3.exoplayer.ExoPlayer
import com.zenvaria.tv.ui.screens.tv.liveMediaItem
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The live channel player shared by the Live TV screen and Home's mini player (activity-scoped):
 * one ExoPlayer and what it plays.
 */
@HiltViewModel
class LiveTvPlayerViewModel @Inject constructor(
    @ApplicationContext private val context: Context
) : ViewModel() {
    /**
     * The default instance, inactive with null ids and empty labels, is the idle state that
     * dismiss returns to.
     */
    data class MiniPlayerState(
        val isActive: Boolean = false,
        val channelId: String? = null,
        val streamUrl: String? = null,
        val channelName: String = "",
        val programTitle: String = ""
    )

    private val _state = MutableStateFlow(MiniPlayerState())
    val state: StateFlow<MiniPlayerState> = _state.asStateFlow()

    /**
     * The Lazy is kept apart from the delegated exoPlayer so onCleared can ask whether a player
     * exists without building one.
     */
    private val playerLazy = lazy { ExoPlayer.Builder(context).build() }
    val exoPlayer: ExoPlayer by playerLazy

    /** Plays [streamUrl] live. */
    fun play(channelId: String, streamUrl: String, channelName: String, programTitle: String) {
        // When the same stream is already active, only the labels change and playback is not
        // restarted. A different channel id with the same URL therefore just updates channelId.
        if (_state.value.isActive && _state.value.streamUrl == streamUrl) {
            _state.value = _state.value.copy(channelId = channelId, channelName = channelName, programTitle = programTitle)
            return
        }
        val item = liveMediaItem(streamUrl)
        exoPlayer.setMediaItem(item)
        exoPlayer.prepare()
        exoPlayer.playWhenReady = true
        _state.value = MiniPlayerState(true, channelId, streamUrl, channelName, programTitle)
    }

    /** Home's on-now row: the same mini player, started from Home. */
    fun playFromHome(channelId: String, streamUrl: String, channelName: String, programTitle: String) =
        play(channelId, streamUrl, channelName, programTitle)

    /** Stops playback and hides the mini player. */
    fun dismiss() {
        if (!_state.value.isActive) return
        exoPlayer.stop()
        exoPlayer.clearMediaItems()
        _state.value = MiniPlayerState()
    }

    override fun onCleared() {
        if (playerLazy.isInitialized()) exoPlayer.release()
    }
}
