package com.zenvaria.tv.ui.screens.player

import androidx.compose.runtime.Composer
import com.zenvaria.tv.data.model.MediaType

// Recomposition lambda that redraws the modal with the captured arguments.
fun PlayerScreenLambda40(
    mediaType: MediaType,
    index: Int,
    season: Int?,
    episode: Int?,
    title: String,
    overview: String,
    posterUrl: String?,
    backdropUrl: String?,
    key: String,
    tmdbId: Long?,
    viewModel: PlayerViewModel,
    onDismiss: () -> Unit,
    content: (Any?, Any?, Any?, Any?, Any?) -> Unit,
    rowIndex: Int,
    columnIndex: Int,
    count: Int
): (Composer, Int) -> Unit = { composer, changed ->
    NextEpisodeModal(
        mediaType,
        index,
        season,
        episode,
        title,
        overview,
        posterUrl,
        backdropUrl,
        key,
        tmdbId,
        viewModel,
        onDismiss,
        content,
        rowIndex,
        columnIndex,
        count,
        composer,
        changed
    )
}
