/*
 * DataStore edit block that stores the launcher-mode flag under LAUNCHER_MODE_KEY, overwriting any
 * value held there before.
 */
package com.zenvaria.tv.ui.screens.settings

import androidx.datastore.preferences.core.MutablePreferences

import com.zenvaria.tv.data.repository.LAUNCHER_MODE_KEY

internal class SetLauncherModeEdit(
    private val enabled: Boolean
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        prefs[LAUNCHER_MODE_KEY] = enabled
    }
}
