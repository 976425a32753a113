/*
 * Fetches one page of keyword-filtered movie discovery results, passing sort order, keyword, page
 * and the repository's content language straight through.
 */
package com.zenvaria.tv.data.repository

import com.zenvaria.tv.data.api.TmdbListResponse

suspend fun MediaRepository.discoverKeywordMoviesPage(
    sortBy: String,
    keyword: String,
    page: Int
): TmdbListResponse {
    return tmdbApi.discoverMovies(
        apiKey = apiKey,
        sortBy = sortBy,
        withKeywords = keyword,
        language = contentLanguage,
        page = page
    )
}
