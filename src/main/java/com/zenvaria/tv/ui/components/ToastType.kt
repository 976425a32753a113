package com.zenvaria.tv.ui.components

/**
 * Represents the type of notification to display
 */
enum class ToastType {
    /**
     * Declaration order sets each constant's ordinal, so reordering changes ordinal values.
     */
    SUCCESS,
    ERROR,
    INFO
}
