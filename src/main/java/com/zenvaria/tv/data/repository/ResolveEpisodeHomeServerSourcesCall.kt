/*
 * Passes one episode's identifiers, including the nullable TMDB and TVDB ids, straight to the
 * repository's home server lookup and returns the sources it gives back.
 */
package com.zenvaria.tv.data.repository

import com.zenvaria.tv.data.model.StreamSource

internal class ResolveEpisodeHomeServerSourcesCall(
    private val repository: StreamRepository,
    private val imdbId: String,
    private val title: String,
    private val season: Int,
    private val episode: Int,
    private val tmdbId: Int?,
    private val tvdbId: Int?
) {
    suspend operator fun invoke(): List<StreamSource> {
        return repository.homeServerRepository.resolveEpisodeSources(
            imdbId,
            title,
            season,
            episode,
            tmdbId,
            tvdbId
        )
    }
}
