package com.zenvaria.tv.data.repository

class ResolveNetMirrorJob(
    private val runtime: HttpLocalScraperRuntime,
    private val tmdbId: Int,
    private val mediaType: String,
    private val season: Int?,
    private val episode: Int?,
    private val fallbackTitle: String,
    private val fallbackYear: Int?
) {
    /**
     * Wraps one resolveNetMirror call as an invocable job, passing every argument unchanged,
     * including the fallback title and year.
     */
    suspend operator fun invoke(): List<HttpLocalScraperRuntime.HttpResolvedStream> =
        runtime.resolveNetMirror(tmdbId, mediaType, season, episode, fallbackTitle, fallbackYear)
}
