package com.zenvaria.tv.data.repository

class ResolveVidSrcJob(
    private val runtime: HttpLocalScraperRuntime,
    private val tmdbId: Int,
    private val mediaType: String,
    private val season: Int?,
    private val episode: Int?
) {
    /**
     * Wraps one resolveVidSrc call as an invocable job; arguments pass through unchanged.
     */
    suspend operator fun invoke(): List<HttpLocalScraperRuntime.HttpResolvedStream> =
        runtime.resolveVidSrc(tmdbId, mediaType, season, episode)
}
