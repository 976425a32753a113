/*
 * Loads discover categories for the selected type, genre and country on the IO dispatcher, passing
 * date bounds formatted as yyyy-MM-dd, then publishes them with isLoading cleared and loads row
 * details in a child coroutine of the receiver scope without waiting for it.
 */
package com.zenvaria.tv.ui.screens.search

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal suspend fun CoroutineScope.loadDiscoverRows(state: SearchUiState, model: SearchViewModel) {
    try {
        val type = state.selectedType
        val genreId = state.selectedGenre?.id?.toString()
        val language = state.selectedCountry?.code
        val isAnime = type == DiscoverType.ANIME
        val dateFmt = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        val now = dateFmt.format(Date())
        val cal = Calendar.getInstance()
        cal.add(Calendar.DAY_OF_YEAR, -90)
        val threeMonthsAgo = dateFmt.format(cal.time)
        // Reset to now, since the calendar was already moved back 90 days; otherwise oneYearAgo
        // would land 90 days too early.
        cal.time = Date()
        cal.add(Calendar.YEAR, -1)
        val oneYearAgo = dateFmt.format(cal.time)

        val categories = withContext(Dispatchers.IO) {
            coroutineScope {
                loadDiscoverCategories(model, type, genreId, language, isAnime, now, oneYearAgo, threeMonthsAgo)
            }
        }

        model._uiState.value = model._uiState.value.copy(
            categories = categories,
            isLoading = false
        )

        launch(Dispatchers.IO) {
            loadDiscoverRowDetails(categories, model)
        }
    } catch (e: Exception) {
        // On failure only isLoading is cleared, so earlier categories stay in the state.
        model._uiState.value = model._uiState.value.copy(isLoading = false)
    }
}
