/*
 * Persists the ignored update tag in the shared settings DataStore under "update_ignored_tag".
 * ignoredTag emits null until a tag is set, and it emits again whenever the store changes.
 */
package com.zenvaria.tv.updater

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.zenvaria.tv.util.settingsDataStore
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** The update tag the user chose to ignore; no prompt opens for it again. */
@Singleton
class UpdatePreferences @Inject constructor(
    @ApplicationContext private val context: Context,
) {
    private val ignoredTagKey = stringPreferencesKey("update_ignored_tag")

    val ignoredTag: Flow<String?> = context.settingsDataStore.data.map { it[ignoredTagKey] }

    suspend fun setIgnoredTag(tag: String) {
        // Overwrites any earlier value, so only one ignored tag is remembered at a time.
        context.settingsDataStore.edit { it[ignoredTagKey] = tag }
    }
}
