/*
 * Sets the LAN sync master flag under a repository key and needs no view model receiver.
 */
package com.zenvaria.tv.ui.screens.settings

import androidx.datastore.preferences.core.MutablePreferences

import com.zenvaria.tv.data.repository.LAN_SYNC_MASTER_KEY

internal fun applyLanSyncMaster(prefs: MutablePreferences, enabled: Boolean) {
    prefs[LAN_SYNC_MASTER_KEY] = enabled
}
