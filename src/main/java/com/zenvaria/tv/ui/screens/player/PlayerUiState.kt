/*
 * Holds the player's plain data: an audio track as the screen builds it from media3's track
 * groups, the next episode to offer, and the whole screen state the view model exposes. All fields
 * are vals, so every change is a new copy.
 */
package com.zenvaria.tv.ui.screens.player

import com.zenvaria.tv.data.model.StreamSource
import com.zenvaria.tv.data.model.Subtitle

/** An audio track of the playing stream, as media3 reports it. */
data class AudioTrackInfo(
    val groupIndex: Int,
    val trackIndex: Int,
    val language: String?,
    val label: String,
    val isSelected: Boolean
)

/** The next episode offered at an episode's end. */
data class NextEpisodeInfo(
    val season: Int,
    val episode: Int,
    val title: String,
    val overview: String = "",
    val stillPath: String? = null
)

/**
 * PlayerScreen reloads the media whenever streamUrl, streamSelectionNonce or selectedSubtitle
 * changes, so bumping the nonce reloads even the same URL. savedPosition is used only on the first
 * load, when no media item is set yet.
 */
data class PlayerUiState(
    val title: String = "",
    val streams: List<StreamSource> = emptyList(),
    val subtitles: List<Subtitle> = emptyList(),
    val selectedSubtitle: Subtitle? = null,
    val audioTracks: List<AudioTrackInfo> = emptyList(),
    val selectedStream: StreamSource? = null,
    val streamUrl: String? = null,
    val streamSelectionNonce: Int = 0,
    val savedPosition: Long = 0L,
    val isLoading: Boolean = true,
    val isBuffering: Boolean = false,
    val isResolving: Boolean = false,
    val isSubtitleLoading: Boolean = false,
    val errorMessage: String? = null,
    val isSetupError: Boolean = false,
    val loadingMessage: String? = null,
    val loadingDetail: String? = null,
    val statusMessage: String? = null,
    val sourceLoadProgress: Float? = null,
    val showSourceError: Boolean = false,
    val nextEpisode: NextEpisodeInfo? = null
)
