package com.zenvaria.tv.data.repository

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.zenvaria.tv.util.Constants
import dagger.hilt.android.qualifiers.ApplicationContext
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.createSupabaseClient
import io.github.jan.supabase.gotrue.Auth
import io.github.jan.supabase.gotrue.auth
import io.github.jan.supabase.gotrue.providers.builtin.Email
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first

/** The auth store: session tokens, user id and e-mail. Sign-out clears all of it. */
internal val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "auth")

sealed class AuthState {
    object Loading : AuthState()
    object Unauthenticated : AuthState()
    data class Authenticated(val userId: String, val email: String?) : AuthState()
}

/**
 * The cloud account (Supabase auth). The session is kept in the auth DataStore; [checkAuthState]
 * reads it at start and publishes [authState].
 */
@Singleton
class AuthRepository @Inject constructor(
    @ApplicationContext val context: Context,
) {
    object PrefsKeys {
        val ACCESS_TOKEN = stringPreferencesKey("access_token")
        val REFRESH_TOKEN = stringPreferencesKey("refresh_token")
        val USER_ID = stringPreferencesKey("user_id")
        val USER_EMAIL = stringPreferencesKey("user_email")
    }

    val supabase: SupabaseClient by lazy {
        createSupabaseClient(Constants.SUPABASE_URL, Constants.SUPABASE_ANON_KEY) {
            install(Auth)
        }
    }

    private val _authState = MutableStateFlow<AuthState>(AuthState.Loading)
    val authState: StateFlow<AuthState> = _authState.asStateFlow()

    /** Signed in when the store holds both tokens and a user id. */
    suspend fun checkAuthState() {
        val prefs = context.dataStore.data.first()
        val userId = prefs[PrefsKeys.USER_ID]
        val hasTokens = !prefs[PrefsKeys.ACCESS_TOKEN].isNullOrBlank() && !prefs[PrefsKeys.REFRESH_TOKEN].isNullOrBlank()
        _authState.value = if (hasTokens && !userId.isNullOrBlank()) {
            AuthState.Authenticated(userId, prefs[PrefsKeys.USER_EMAIL])
        } else {
            AuthState.Unauthenticated
        }
    }

    /** E-mail/password sign-in; the new session is stored and published as [authState]. */
    suspend fun signIn(email: String, password: String): Result<Unit> = runCatching {
        supabase.auth.signInWith(Email) {
            this.email = email
            this.password = password
        }
        val session = supabase.auth.currentSessionOrNull() ?: error("No session")
        storeSession(session)
        _authState.value = AuthState.Authenticated(session.user?.id.orEmpty(), session.user?.email ?: email)
    }
}
