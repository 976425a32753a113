package com.zenvaria.tv.data.repository

import com.zenvaria.tv.data.model.StreamSource

/**
 * Resolve movie sources from the HomeServer repository.
 */
internal suspend fun StreamRepository.movieHomeServerSourcesBlock(
    imdbId: String,
    title: String,
    year: Int?,
    tmdbId: Int?,
): List<StreamSource> = homeServerRepository.resolveMovieSources(
    imdbId,
    title,
    year,
    tmdbId,
)
