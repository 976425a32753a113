package com.zenvaria.tv.ui.screens.settings

import androidx.datastore.preferences.core.MutablePreferences
import com.zenvaria.tv.util.FOCUS_BORDER_COLOR_KEY

/**
 * Persist the focus border colour as given.
 */
internal fun MutablePreferences.setFocusBorderColor(next: String) {
    // Uses a fixed key instead of one from the model, so no model is needed.
    this[FOCUS_BORDER_COLOR_KEY] = next
}
