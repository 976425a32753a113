/*
 * Writes raw session tokens and user identity into a DataStore preferences edit, using the
 * AuthRepository key set.
 */
package com.zenvaria.tv.data.repository

import androidx.datastore.preferences.core.MutablePreferences
import com.zenvaria.tv.data.repository.AuthRepository.PrefsKeys

private fun storeRawSessionTokensEdit(
    prefs: MutablePreferences,
    accessToken: String,
    refreshToken: String,
    userId: String,
    email: String?
) {
    prefs[PrefsKeys.ACCESS_TOKEN] = accessToken
    prefs[PrefsKeys.REFRESH_TOKEN] = refreshToken
    prefs[PrefsKeys.USER_ID] = userId
    // Store email if provided
    if (!email.isNullOrBlank()) {
        // A null or blank email leaves any previously stored email in place rather than removing
        // it.
        prefs[PrefsKeys.USER_EMAIL] = email
    }
}
