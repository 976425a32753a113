/*
 * Sets the skip-profile-selection preference from the root JSON. This always overwrites the stored
 * value, writing false when the key is missing or not a boolean.
 */
package com.zenvaria.tv.data.repository

import androidx.datastore.preferences.core.MutablePreferences
import com.zenvaria.tv.util.SKIP_PROFILE_SELECTION_KEY
import org.json.JSONObject

class ApplyCloudSkipProfileSelection(
    private val root: JSONObject
) {
    suspend operator fun invoke(prefs: MutablePreferences) {
        prefs[SKIP_PROFILE_SELECTION_KEY] = root.optBoolean("skipProfileSelection", false)
    }
}
