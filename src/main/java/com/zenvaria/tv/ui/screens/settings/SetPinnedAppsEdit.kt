/*
 * DataStore edit block that stores an already joined pinned-apps string under PINNED_APPS_KEY;
 * PinnedAppsUpdate builds that string by comma-joining package names.
 */
package com.zenvaria.tv.ui.screens.settings

import androidx.datastore.preferences.core.MutablePreferences

import com.zenvaria.tv.data.repository.PINNED_APPS_KEY

internal class SetPinnedAppsEdit(
    private val value: String
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        prefs[PINNED_APPS_KEY] = value
    }
}
