/*
 * Requests one numbered page of a TMDB discover-TV query for shows first aired on or after
 * eighteenMonthsAgo, sorted by popularity descending.
 */
package com.zenvaria.tv.data.repository

import com.zenvaria.tv.data.api.TmdbListResponse

class HomeCategoriesTrendingAnimeFetchPage(
    private val repository: MediaRepository,
    private val eighteenMonthsAgo: String
) {
    suspend operator fun invoke(page: Int): TmdbListResponse {
        // Key and language come from the repository, so every page shares them; the genre, keyword
        // and minimum vote count of 10 are fixed here.
        return repository.tmdbApi.discoverTv(
            apiKey = repository.apiKey,
            language = repository.contentLanguage,
            page = page,
            sortBy = "popularity.desc",
            withGenres = "16",
            firstAirDateGte = eighteenMonthsAgo,
            minVoteCount = 10,
            withKeywords = "210024"
        )
    }
}
