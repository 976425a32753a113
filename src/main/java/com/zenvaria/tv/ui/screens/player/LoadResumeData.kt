/*
 * Exposes resume-data loading for the player as a suspend extension that passes every argument
 * unchanged, in order, to resolveResumeData and returns its ResumeData.
 */
package com.zenvaria.tv.ui.screens.player

import com.zenvaria.tv.data.model.MediaType

internal suspend fun PlayerViewModel.loadResumeData(
        mediaType: MediaType,
        mediaId: Int,
        seasonNumber: Int?,
        episodeNumber: Int?,
        startPositionMs: Long?
    ): PlayerViewModel.ResumeData {
        return resolveResumeData(
            mediaType,
            mediaId,
            seasonNumber,
            episodeNumber,
            startPositionMs
        )
    }
