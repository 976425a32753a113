package com.zenvaria.tv.data.repository

import androidx.datastore.preferences.core.MutablePreferences

internal class HiddenHomeServerCatalogIdsEdit(
    private val cleaned: List<String>,
    private val repository: CatalogRepository,
    private val safeProfileId: String
) : suspend (MutablePreferences) -> Unit { override suspend fun invoke(p1: MutablePreferences): Unit { val it: MutablePreferences = p1;
    // An empty list stores an empty string instead of JSON "[]"; otherwise the key holds the list
    // as a JSON array.
    if (cleaned.isEmpty()) {
                            it.set(repository.hiddenHomeServerKey(safeProfileId), "")
                        } else {
                            it.set(repository.hiddenHomeServerKey(safeProfileId), repository.gson.toJson(cleaned))
                        }
                    }
}
