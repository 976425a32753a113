package com.zenvaria.tv.ui.screens.tv

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView

/**
 * Player listener for error handling and video size changes
 */
class TvScreenListener(
    private val player: ExoPlayer,
    private val isPlayerReleasedState: MutableState<Boolean>,
    private val currentStreamUrlState: State<String?>,
    private val playerRetryCountState: MutableIntState,
    private val miniPlayerViewState: MutableState<PlayerView?>,
    private val fullPlayerViewState: MutableState<PlayerView?>
) : Player.Listener {

    override fun onPlayerError(error: PlaybackException) {
        // Errors after disposal are ignored so a released player is never prepared again.
        if (isPlayerReleasedState.value) return
        val url = currentStreamUrlState.value ?: return
        // Counted before the check, so three retries run and the fourth error gives up. This
        // listener never resets the count.
        playerRetryCountState.intValue++
        if (playerRetryCountState.intValue > 3) {
            System.err.println("[IPTV] Playback failed after 3 retries: ${error.message} URL=$url")
            return
        }
        // On error, rebuild the MediaItem with its live configuration and retry
        player.clearMediaItems()
        val freshItem = liveMediaItem(url)
        player.setMediaItem(freshItem)
        player.prepare()
        player.playWhenReady = true
    }

    override fun onVideoSizeChanged(videoSize: VideoSize) {
        if (isPlayerReleasedState.value) return
        // Views that are not attached are skipped.
        miniPlayerViewState.value?.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
        fullPlayerViewState.value?.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
    }
}

/**
 * A live channel's MediaItem. Min and max speed of 1.0 stop speed adjustment while keeping the
 * stream about 4 seconds behind the live edge.
 */
fun liveMediaItem(url: String): MediaItem = MediaItem.Builder()
    .setUri(url)
    .setLiveConfiguration(
        MediaItem.LiveConfiguration.Builder()
            .setMinPlaybackSpeed(1.0f)
            .setMaxPlaybackSpeed(1.0f)
            .setTargetOffsetMs(4_000)
            .build()
    )
    .build()
