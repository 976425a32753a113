/*
 * Loads one numbered page of TMDB trending movies using the repository's API client, key and
 * content language.
 */
package com.zenvaria.tv.data.repository

import com.zenvaria.tv.data.api.TmdbListResponse

class HomeCategoriesTrendingMoviesFetchPage(
    private val repository: MediaRepository
) {
    suspend operator fun invoke(page: Int): TmdbListResponse {
        // The page is passed straight through with no range check.
        return repository.tmdbApi.getTrendingMovies(
            apiKey = repository.apiKey,
            language = repository.contentLanguage,
            page = page
        )
    }
}
