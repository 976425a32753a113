package com.zenvaria.tv.data.repository

import androidx.datastore.preferences.core.MutablePreferences

internal class HiddenPreinstalledCatalogIdsForActiveProfileEdit(
    private val cleaned: List<String>,
    private val repository: CatalogRepository,
    private val profileId: String
) : suspend (MutablePreferences) -> Unit { override suspend fun invoke(p1: MutablePreferences): Unit { val it: MutablePreferences = p1;
    // Each call replaces the whole stored value under this profile's key, so cleaned must hold
    // every hidden id.
    if (cleaned.isEmpty()) {
                it.set(repository.hiddenPreinstalledKey(profileId), "")
            } else {
                it.set(repository.hiddenPreinstalledKey(profileId), repository.gson.toJson(cleaned))
            }
        }
}
