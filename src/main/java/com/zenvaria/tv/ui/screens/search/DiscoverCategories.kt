/*
 * Builds five discover category rows for one type, genre and language by asking the
 * SearchViewModel for each row in parallel.
 */
package com.zenvaria.tv.ui.screens.search

import com.zenvaria.tv.data.model.Category
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/**
 * The caller supplies the date strings, so every row in one call shares the same reference day.
 */
suspend fun loadDiscoverCategories(
    viewModel: SearchViewModel,
    type: DiscoverType,
    genre: String?,
    lang: String?,
    isAnime: Boolean,
    today: String,
    oneYearAgo: String,
    threeMonthsAgo: String
): List<Category> = coroutineScope {
    // All rows are fetched concurrently; rows that failed to build (null) are dropped
    val row1 = async { viewModel.buildRow("All Time Best", type, genre, "popularity.desc", 50, lang, isAnime, 1, dateTo = today) }
    // Only this row and New Releases pass a start date, bounding them to oneYearAgo or
    // threeMonthsAgo through today; the others leave the start to buildRow's default.
    val row2 = async { viewModel.buildRow("Popular This Year", type, genre, "popularity.desc", 20, lang, isAnime, 1, oneYearAgo, today) }
    val row3 = async { viewModel.buildRow("Top Rated", type, genre, "vote_average.desc", 1000, lang, isAnime, 1, dateTo = today) }
    val row4 = async { viewModel.buildRow("New Releases", type, genre, "popularity.desc", 10, lang, isAnime, 1, threeMonthsAgo, today) }
    val row5 = async { viewModel.buildRow("Hidden Gems", type, genre, "vote_average.desc", 200, lang, isAnime, 2, dateTo = today) }
    // Awaiting in this order keeps the rows fixed regardless of finish order; if any buildRow
    // throws, coroutineScope cancels the rest and rethrows.
    listOfNotNull(row1.await(), row2.await(), row3.await(), row4.await(), row5.await())
}
