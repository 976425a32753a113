/*
 * DataStore edit block that stores the OLED black background flag under OLED_BLACK_BACKGROUND_KEY,
 * replacing whatever value that key held before.
 */
package com.zenvaria.tv.ui.screens.settings

import androidx.datastore.preferences.core.MutablePreferences

import com.zenvaria.tv.util.OLED_BLACK_BACKGROUND_KEY

internal class SetOledBlackBackgroundEdit(
    private val enabled: Boolean
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        prefs[OLED_BLACK_BACKGROUND_KEY] = enabled
    }
}
