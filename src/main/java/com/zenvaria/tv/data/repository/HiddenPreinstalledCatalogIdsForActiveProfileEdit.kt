/*
 * Stores the hidden preinstalled catalog ids of the profile that was active when
 * setHiddenPreinstalledCatalogIdsForActiveProfile ran, as its DataStore edit block.
 */
package com.zenvaria.tv.data.repository

import androidx.datastore.preferences.core.MutablePreferences

internal class HiddenPreinstalledCatalogIdsForActiveProfileEdit(
    private val cleaned: List<String>,
    private val repository: CatalogRepository,
    private val profileId: String
) : suspend (MutablePreferences) -> Unit { override suspend fun invoke(prefs: MutablePreferences): Unit {
    // A blank value decodes to an empty hidden set.
    if (cleaned.isEmpty()) {
                prefs.set(repository.hiddenPreinstalledKey(profileId), "")
            } else {
                prefs.set(repository.hiddenPreinstalledKey(profileId), repository.gson.toJson(cleaned))
            }
        }
}
