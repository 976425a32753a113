/*
 * Defines the focus areas of the search screen and the model of a quick filter chip, which holds
 * its own selection callback.
 */
package com.zenvaria.tv.ui.screens.search

// ============================================================================
// DATA MODELS
// ============================================================================

internal enum class FocusZone {
    SIDEBAR,
    SEARCH_INPUT,
    FILTERS,
    RESULTS
}

/**
 * Represents a quick filter chip.
 */
internal data class DiscoverQuickFilter(
    val key: String,
    val label: String,
    val isSelected: Boolean,
    val onSelect: () -> Unit
)
