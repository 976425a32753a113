/*
 * Requests one page of TV discovery results for a keyword, using the repository's API key and
 * content language.
 */
package com.zenvaria.tv.data.repository

import com.zenvaria.tv.data.api.TmdbListResponse

suspend fun MediaRepository.discoverKeywordTvPage(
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
