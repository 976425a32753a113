/*
 * DataStore edit block that stores whether profile selection is skipped under
 * SKIP_PROFILE_SELECTION_KEY, overwriting any value previously held there.
 */
package com.zenvaria.tv.ui.screens.settings

import androidx.datastore.preferences.core.MutablePreferences

import com.zenvaria.tv.util.SKIP_PROFILE_SELECTION_KEY

internal class SetSkipProfileSelectionEdit(
    private val skip: Boolean
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        prefs[SKIP_PROFILE_SELECTION_KEY] = skip
    }
}
