package com.zenvaria.tv.ui.screens.details

// Sections of the details screen that can hold focus
internal enum class FocusSection {
    /**
     * Entry order sets each ordinal and the entries order, so reordering changes both.
     */
    BUTTONS,      // Focus on action buttons
    EPISODES,     // Focus on episode row
    SEASONS,      // Focus on season selector row
    CAST,         // Focus on cast row
    REVIEWS,      // Focus on reviews row
    SIMILAR,      // Focus on similar row
    COLLECTION    // Focus on collection row
}
