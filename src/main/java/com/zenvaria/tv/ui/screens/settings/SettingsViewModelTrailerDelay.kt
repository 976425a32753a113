package com.zenvaria.tv.ui.screens.settings

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Persist the trailer delay as an integer string.
 */
internal fun MutablePreferences.setTrailerDelay(model: SettingsViewModel, next: Int) {
    // Written as decimal text, so 3 is stored as "3" and negatives pass through, such as "-3".
    this[model.trailerDelayKey()] = next.toString()
}
