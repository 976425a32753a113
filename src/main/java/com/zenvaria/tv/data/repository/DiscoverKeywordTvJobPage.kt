/*
 * Fetches one page of keyword-filtered TV discovery results, forwarding sort order, keyword, page
 * and the repository's content language unchanged.
 */
package com.zenvaria.tv.data.repository

import com.zenvaria.tv.data.api.TmdbListResponse

suspend fun MediaRepository.discoverKeywordTvJobPage(
    sortBy: String,
    keyword: String,
    page: Int
): TmdbListResponse {
    return tmdbApi.discoverTv(
        apiKey = apiKey,
        sortBy = sortBy,
        withKeywords = keyword,
        language = contentLanguage,
        page = page
    )
}
