package com.zenvaria.tv.data.repository

class ResolveVidModyJob(
    private val runtime: HttpLocalScraperRuntime,
    private val tmdbId: Int,
    private val mediaType: String,
    private val season: Int?,
    private val episode: Int?
) {
    /**
     * Wraps one resolveVidMody call as an invocable job; arguments pass through unchanged.
     */
    suspend operator fun invoke(): List<HttpLocalScraperRuntime.HttpResolvedStream> =
        runtime.resolveVidMody(tmdbId, mediaType, season, episode)
}
