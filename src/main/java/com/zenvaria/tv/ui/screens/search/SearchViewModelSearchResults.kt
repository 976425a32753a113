/*
 * Runs the title search and the people search concurrently and returns both lists. Each side
 * reuses its cache on the model when the cached query matches ignoring case and holds results;
 * otherwise it calls the repository and overwrites that cache, so an empty result is fetched again
 * every time.
 */
package com.zenvaria.tv.ui.screens.search

import com.zenvaria.tv.data.model.Category
import com.zenvaria.tv.data.model.MediaItem
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

internal suspend fun SearchViewModel.searchResults(query: String): Pair<List<MediaItem>, List<Category>> = coroutineScope {
    val allResultsDeferred = async {
        if (cachedSuggestionQuery.equals(query, ignoreCase = true) && cachedSuggestionResults.isNotEmpty()) {
            return@async cachedSuggestionResults
        }

        val results = mediaRepository.search(query)
        val sorted = sortResults(query, results)
        cachedSuggestionQuery = query
        cachedSuggestionResults = sorted
        sorted
    }

    val peopleDeferred = async {
        if (cachedPeopleQuery.equals(query, ignoreCase = true) && cachedPeopleResults.isNotEmpty()) {
            return@async cachedPeopleResults
        }

        val peopleResults = mediaRepository.searchPeopleKnownFor(query)
        // One row per person, with id "person_" plus personId and that person's known-for items.
        val rows = peopleResults.map { result ->
            Category(
                id = "person_${result.personId}",
                title = result.name,
                items = result.items
            )
        }
        cachedPeopleQuery = query
        cachedPeopleResults = rows
        rows
    }

    Pair(allResultsDeferred.await(), peopleDeferred.await())
}
