/*
 * Immutable discover-screen state: loading flag, category rows, optional error message.
 */
package com.zenvaria.tv.ui.screens.discover

import com.zenvaria.tv.data.model.Category

data class DiscoverUiState(
    val isLoading: Boolean = true,
    val categories: List<Category> = emptyList(),
    val error: String? = null
)
