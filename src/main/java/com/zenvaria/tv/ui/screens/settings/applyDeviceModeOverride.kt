/*
 * Stores the device mode override under a shared utility key and, unlike its neighbours, needs no
 * view model receiver.
 */
package com.zenvaria.tv.ui.screens.settings

import androidx.datastore.preferences.core.MutablePreferences

import com.zenvaria.tv.util.DEVICE_MODE_OVERRIDE_KEY

internal fun applyDeviceModeOverride(prefs: MutablePreferences, mode: String) {
    prefs[DEVICE_MODE_OVERRIDE_KEY] = mode
}
