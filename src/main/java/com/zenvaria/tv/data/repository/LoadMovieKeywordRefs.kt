/*
 * Gathers movie references for a keyword by giving loadPagedTmdbDiscoverRefs the limit and a page
 * loader calling movie discovery with this sort and content language.
 */
package com.zenvaria.tv.data.repository

import com.zenvaria.tv.data.model.MediaType

suspend fun MediaRepository.loadMovieKeywordRefs(
    limit: Int,
    sortBy: String,
    keyword: String
): List<Pair<MediaType, Int>> {
    return loadPagedTmdbDiscoverRefs(MediaType.MOVIE, limit) { page ->
        tmdbApi.discoverMovies(
            apiKey = apiKey,
            sortBy = sortBy,
            withKeywords = keyword,
            language = contentLanguage,
            page = page
        )
    }
}
