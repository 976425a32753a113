/*
 * Saves a Supabase session's tokens and user details into the preferences DataStore in a single
 * edit transaction.
 */
package com.zenvaria.tv.data.repository

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.edit
import io.github.jan.supabase.gotrue.user.UserSession

/**
 * Persists a session's tokens, user id and (if present) e-mail to DataStore.
 */
internal suspend fun AuthRepository.storeSession(session: UserSession) {
    context.dataStore.edit { prefs: MutablePreferences ->
        prefs[AuthRepository.PrefsKeys.ACCESS_TOKEN] = session.accessToken
        prefs[AuthRepository.PrefsKeys.REFRESH_TOKEN] = session.refreshToken
        // With no user, the stored id and e-mail are left as they were, not cleared.
        session.user?.let { user ->
            prefs[AuthRepository.PrefsKeys.USER_ID] = user.id
            // A null e-mail likewise keeps any earlier stored value.
            user.email?.let { email ->
                prefs[AuthRepository.PrefsKeys.USER_EMAIL] = email
            }
        }
    }
}
