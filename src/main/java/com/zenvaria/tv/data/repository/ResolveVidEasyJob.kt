package com.zenvaria.tv.data.repository

class ResolveVidEasyJob(
    private val runtime: HttpLocalScraperRuntime,
    private val tmdbId: Int,
    private val mediaType: String,
    private val season: Int?,
    private val episode: Int?,
    private val fallbackTitle: String,
    private val fallbackYear: Int?
) {
    /**
     * Wraps one resolveVidEasy call as an invocable job, passing every argument unchanged,
     * including the fallback title and year.
     */
    suspend operator fun invoke(): List<HttpLocalScraperRuntime.HttpResolvedStream> =
        runtime.resolveVidEasy(tmdbId, mediaType, season, episode, fallbackTitle, fallbackYear)
}
