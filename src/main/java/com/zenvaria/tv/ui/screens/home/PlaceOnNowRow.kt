/*
 * Places the On Now row in the home categories, replacing the favorite TV row if present, else
 * inserting it.
 */
package com.zenvaria.tv.ui.screens.home

import com.zenvaria.tv.data.model.Category

internal suspend fun HomeViewModel.placeOnNowRow(onNow: Category) {
        val cur = _uiState.value
        val updated = cur.categories.toMutableList()
        val favIdx = updated.indexOfFirst { it.id == "favorite_tv" }
        if (favIdx >= 0) {
            updated[favIdx] = onNow
        } else {
            val cwIdx = updated.indexOfFirst { it.id == "continue_watching" }
            // Continue watching at index 2 puts On Now at 3; without that row it goes to index 0.
            updated.add(if (cwIdx >= 0) cwIdx + 1 else 0, onNow)
        }
        _uiState.value = _uiState.value.copy(
            categories = updated,
            iptvNowNextMap = iptvNowNextMap.toMap()
        )
    }
