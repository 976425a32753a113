package com.zenvaria.tv.ui.screens.home

import com.zenvaria.tv.data.model.Category

internal fun HomeViewModel.applyServerResumeRows(categories: List<Category>) {
    val current = _uiState.value.categories.toMutableList()

    val newById = categories.associateBy { it.id }
    var idx = 0
    while (idx < current.size) {
        val cat = current[idx]
        val updated = newById[cat.id]
        when {
            // Rows with other ids that are absent from the new list stay untouched.
            updated != null -> current[idx] = updated
            // Server resume rows missing from the new list are dropped; idx-- cancels the idx++ so
            // the shifted next row isn't skipped.
            cat.id.startsWith("server_resume_") -> current.removeAt(idx).let { idx-- }
        }
        idx++
    }

    // Rows not yet present are inserted rather than updated in place.
    val presentIds = current.mapTo(HashSet()) { it.id }
    val newRows = categories.filter { it.id !in presentIds }
    if (newRows.isNotEmpty()) {
        // Right after the Continue Watching row, or at the top if that row is absent.
        val cwIdx = current.indexOfFirst { it.id == "continue_watching" }
        val insertIdx = if (cwIdx >= 0) cwIdx + 1 else 0
        // New rows keep their incoming order.
        current.addAll(insertIdx, newRows)
    }

    _uiState.value = _uiState.value.copy(categories = current)
}
