package com.zenvaria.tv.data.repository

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Wipes every key in the store, exactly like clearSignOutPreferences.
 */
private fun clearSignOutPreferencesCopy(prefs: MutablePreferences) {
    // Clear all stored preferences
    prefs.clear()
}
