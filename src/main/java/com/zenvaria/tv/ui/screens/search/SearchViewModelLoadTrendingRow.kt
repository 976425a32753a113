/*
 * Builds page one of a Trending row sorted by popularity with at least 50 votes, passing today as
 * dateTo.
 */
package com.zenvaria.tv.ui.screens.search

import com.zenvaria.tv.data.model.Category

internal suspend fun SearchViewModel.loadTrendingRow(
    type: DiscoverType,
    genre: String?,
    lang: String?,
    isAnime: Boolean,
    today: String
): Category = buildRow(
    name = "Trending",
    type = type,
    genreId = genre,
    sort = "popularity.desc",
    minVotes = 50,
    originalLanguage = lang,
    isAnime = isAnime,
    page = 1,
    dateTo = today
)
