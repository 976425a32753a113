/*
 * Stores one profile's hidden home-server catalog ids as JSON, run by DataStore edit for
 * setHiddenHomeServerCatalogIds.
 */
package com.zenvaria.tv.data.repository

import androidx.datastore.preferences.core.MutablePreferences

internal class HiddenHomeServerCatalogIdsEdit(
    private val cleaned: List<String>,
    private val repository: CatalogRepository,
    private val safeProfileId: String
) : suspend (MutablePreferences) -> Unit { override suspend fun invoke(prefs: MutablePreferences): Unit {
    // An empty list is stored as a blank value, which decodeIds reads back as no hidden rows.
    if (cleaned.isEmpty()) {
                            prefs.set(repository.hiddenHomeServerKey(safeProfileId), "")
                        } else {
                            prefs.set(repository.hiddenHomeServerKey(safeProfileId), repository.gson.toJson(cleaned))
                        }
                    }
}
