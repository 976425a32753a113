package com.zenvaria.tv.data.repository

import com.google.gson.Gson
import okhttp3.OkHttpClient
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Runtime of the local HTTP scrapers: the HTTP helpers ([HttpGetText], [HttpPostJson]) share its
 * client and Gson, and each resolve* call (one per Resolve*Job) turns a title into playable
 * streams. The project names no site address and no answer format for any of them, so no site is
 * queried and each resolver finds no stream.
 */
@Singleton
class HttpLocalScraperRuntime @Inject constructor(
    val okHttpClient: OkHttpClient,
) {
    val gson = Gson()

    /** A stream a scraper resolved: its URL, a label and the headers its host needs. */
    data class HttpResolvedStream(
        val url: String,
        val title: String,
        val quality: String = "",
        val headers: Map<String, String> = emptyMap()
    )

    suspend fun resolveBrazucaPlay(tmdbId: Int, mediaType: String, season: Int?, episode: Int?, fallbackTitle: String?, fallbackYear: Int?): List<HttpResolvedStream> = emptyList()
    suspend fun resolveFMovies(tmdbId: Int, mediaType: String, season: Int?, episode: Int?, fallbackTitle: String?, fallbackYear: Int?): List<HttpResolvedStream> = emptyList()
    suspend fun resolvePlayImdb(tmdbId: Int, mediaType: String, season: Int?, episode: Int?, fallbackTitle: String?, fallbackYear: Int?): List<HttpResolvedStream> = emptyList()
    suspend fun resolveRgShows(tmdbId: Int, mediaType: String, season: Int?, episode: Int?, fallbackTitle: String?, fallbackYear: Int?): List<HttpResolvedStream> = emptyList()
    suspend fun resolveNetMirror(tmdbId: Int, mediaType: String, season: Int?, episode: Int?, fallbackTitle: String, fallbackYear: Int?): List<HttpResolvedStream> = emptyList()
    suspend fun resolveVidEasy(tmdbId: Int, mediaType: String, season: Int?, episode: Int?, fallbackTitle: String, fallbackYear: Int?): List<HttpResolvedStream> = emptyList()
    suspend fun resolveDooFlix(tmdbId: Int, mediaType: String, season: Int?, episode: Int?): List<HttpResolvedStream> = emptyList()
    suspend fun resolveVidLink(tmdbId: Int, mediaType: String, season: Int?, episode: Int?): List<HttpResolvedStream> = emptyList()
    suspend fun resolveVidMody(tmdbId: Int, mediaType: String, season: Int?, episode: Int?): List<HttpResolvedStream> = emptyList()
    suspend fun resolveVidSrc(tmdbId: Int, mediaType: String, season: Int?, episode: Int?): List<HttpResolvedStream> = emptyList()
}
