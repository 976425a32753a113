/*
 * Stores a given profile's hidden preinstalled catalog ids as JSON, run by DataStore edit for
 * setHiddenPreinstalledCatalogIdsForProfile, whose caller maps a blank profile id to "default".
 */
package com.zenvaria.tv.data.repository

import androidx.datastore.preferences.core.MutablePreferences

internal class HiddenPreinstalledCatalogIdsForProfileEdit(
    private val cleaned: List<String>,
    private val repository: CatalogRepository,
    private val safeProfileId: String
) : suspend (MutablePreferences) -> Unit { override suspend fun invoke(prefs: MutablePreferences): Unit {
    // No ids means a blank value, which decodeIds reads back as nothing hidden.
    if (cleaned.isEmpty()) {
                            prefs.set(repository.hiddenPreinstalledKey(safeProfileId), "")
                        } else {
                            prefs.set(repository.hiddenPreinstalledKey(safeProfileId), repository.gson.toJson(cleaned))
                        }
                    }
}
