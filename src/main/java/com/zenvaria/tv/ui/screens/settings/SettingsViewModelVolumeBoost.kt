package com.zenvaria.tv.ui.screens.settings

import androidx.datastore.preferences.core.MutablePreferences

/** Persist the volume boost in dB as an integer string. */
internal fun MutablePreferences.setVolumeBoostDb(model: SettingsViewModel, next: Int) {
    // Written as decimal text, so -6 is stored as "-6", with no range limit applied.
    this[model.volumeBoostDbKey()] = next.toString()
}
