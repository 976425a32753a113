/*
 * Restores a Supabase auth session from raw tokens. It prefers the session the import produces and
 * otherwise reloads one from the client's storage, returning null when neither yields a session.
 */
package com.zenvaria.tv.data.repository

import io.github.jan.supabase.gotrue.auth
import io.github.jan.supabase.gotrue.user.UserSession

internal suspend fun AuthRepository.signInWithSessionTokensSession(
    accessToken: String,
    refreshToken: String
): UserSession? {
    // The user is not fetched here, and autoRefresh keeps the imported tokens renewed.
    supabase.auth.importAuthToken(accessToken, refreshToken, retrieveUser = false, autoRefresh = true)
    val importedSession = supabase.auth.currentSessionOrNull()
    if (importedSession != null) return importedSession
    // No current session after import: fall back to the stored one.
    supabase.auth.loadFromStorage(autoRefresh = true)
    return supabase.auth.currentSessionOrNull()
}
