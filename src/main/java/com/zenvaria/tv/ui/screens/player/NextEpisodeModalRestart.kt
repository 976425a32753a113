package com.zenvaria.tv.ui.screens.player

import androidx.compose.runtime.Composer
import com.zenvaria.tv.data.model.MediaType

// Recomposition lambda that redraws the modal with the captured arguments.
fun nextEpisodeModalRestart(
    mediaType: MediaType,
    initialFocus: Int,
    season: Int?,
    episode: Int?,
    title: String,
    overview: String,
    posterUrl: String?,
    backdropUrl: String?,
    showTitle: String,
    tmdbId: Long?,
    viewModel: PlayerViewModel,
    onDismiss: () -> Unit,
    onPlayNext: (Any?, Any?, Any?, Any?, Any?) -> Unit,
    changed: Int,
    changed1: Int,
    default: Int
): (Composer, Int) -> Unit = { composer, force ->
    NextEpisodeModal(
        mediaType,
        initialFocus,
        season,
        episode,
        title,
        overview,
        posterUrl,
        backdropUrl,
        showTitle,
        tmdbId,
        viewModel,
        onDismiss,
        onPlayNext,
        changed,
        changed1,
        default,
        composer,
        force
    )
}
