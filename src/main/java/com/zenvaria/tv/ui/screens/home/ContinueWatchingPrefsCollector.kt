/*
 * Applies continue-watching preferences (placement, hidden flag, sort position), emitted as a
 * triple, to the home screen state. Each emission first caches the three values on the view model.
 * It then inserts or removes the "continue_watching" row in a copy of the current category list. A
 * new state is published only when that list actually changed.
 */
package com.zenvaria.tv.ui.screens.home

import com.zenvaria.tv.data.model.CatalogPlacement
import com.zenvaria.tv.data.model.Category
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

internal class ContinueWatchingPrefsCollector(
    private val viewModel: HomeViewModel,
    private val launchScope: CoroutineScope,
) : FlowCollector<Triple<String?, Boolean, Int>> {
    override suspend fun emit(value: Triple<String?, Boolean, Int>) {
        val placementStr = value.first
        val newCwHidden = value.second
        val newCwSort = value.third
        // An absent or unrecognised placement name falls back to HOME instead of throwing.
        viewModel.cachedCwPlacement = placementStr
            ?.let { runCatching { CatalogPlacement.valueOf(it) }.getOrNull() }
            ?: CatalogPlacement.HOME
        viewModel.cachedCwHidden = newCwHidden
        viewModel.cachedCwSortOrder = newCwSort

        val categories = viewModel._uiState.value.categories.toMutableList()
        val cwIndex = categories.indexOfFirst { it.id == "continue_watching" }
        val cwCategory = viewModel.cwHolder.cwCategory.value

        if (!newCwHidden && viewModel.cachedCwPlacement == CatalogPlacement.HOME) {
            if (cwIndex < 0 && cwCategory != null) {
                // Sort order is a direct index, clamped to the list size: with two rows and a sort
                // of 5, the row is appended at index 2.
                val insertIndex = newCwSort.coerceIn(0, categories.size)
                categories.add(insertIndex, cwCategory)
            }
        } else {
            if (cwIndex >= 0) {
                categories.removeAll { it.id == "continue_watching" }
            }
        }

        if (categories != viewModel._uiState.value.categories) {
            viewModel._uiState.value =
                viewModel._uiState.value.copy(
                    categories = categories,
                )
        }
    }
}
