/*
 * Empties a DataStore preferences edit so that no stored value survives sign-out.
 */
package com.zenvaria.tv.data.repository

import androidx.datastore.preferences.core.MutablePreferences

internal fun clearSignOutPreferences(prefs: MutablePreferences) {
    // Clear all stored preferences
    prefs.clear()
}
