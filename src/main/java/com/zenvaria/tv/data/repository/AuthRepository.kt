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
import androidx.datastore.preferences.core.edit
import io.github.jan.supabase.gotrue.Auth
import io.github.jan.supabase.gotrue.MemorySessionManager
import io.github.jan.supabase.gotrue.auth
import io.github.jan.supabase.gotrue.providers.builtin.Email
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import com.zenvaria.tv.network.OkHttpProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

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
            // The session lives in the auth DataStore (storeSession); the client keeps its copy in memory.
            install(Auth) { sessionManager = MemorySessionManager() }
        }
    }

    private val _authState = MutableStateFlow<AuthState>(AuthState.Loading)
    val authState: StateFlow<AuthState> = _authState.asStateFlow()

    /**
     * Signed in when the store holds both tokens and a user id. The stored tokens are handed to the
     * client (renewed when expired) so that cloud calls carry the session; a failed renewal keeps
     * the stored state.
     */
    suspend fun checkAuthState() {
        val stored = context.dataStore.data.first()
        val access = stored[PrefsKeys.ACCESS_TOKEN]
        val refresh = stored[PrefsKeys.REFRESH_TOKEN]
        if (!access.isNullOrBlank() && !refresh.isNullOrBlank() && !stored[PrefsKeys.USER_ID].isNullOrBlank()) {
            runCatching { signInWithSessionTokensSession(access, refresh)?.let { storeSession(it) } }
        }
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
    suspend fun signIn(email: String, password: String): Result<Unit> = startSession(email) {
        supabase.auth.signInWith(Email, config = credentials(email, password))
    }

    /** Creates the account and signs in with it when the server answers with a session. */
    suspend fun signUp(email: String, password: String): Result<Unit> = startSession(email) {
        supabase.auth.signUpWith(Email, config = credentials(email, password))
    }

    private fun credentials(email: String, password: String): Email.Config.() -> Unit = {
        this.email = email
        this.password = password
    }

    private suspend fun startSession(email: String, call: suspend () -> Unit): Result<Unit> = runCatching {
        call()
        val session = supabase.auth.currentSessionOrNull() ?: error("No session")
        storeSession(session)
        _authState.value = AuthState.Authenticated(session.user?.id.orEmpty(), session.user?.email ?: email)
    }

    /** Ends the session on the server (failures ignored) and clears the auth store. */
    suspend fun signOut() {
        runCatching { supabase.auth.signOut() }
        context.dataStore.edit { clearSignOutPreferences(it) }
        _authState.value = AuthState.Unauthenticated
    }

    /** The signed-in user's access token, for the REST calls of the cloud sync. */
    fun accessToken(): String? = supabase.auth.currentAccessTokenOrNull()

    /** A device pairing in progress: the code the user confirms at [verificationUrl] while signed in elsewhere. */
    data class CloudPairingCode(val deviceCode: String, val userCode: String, val verificationUrl: String, val expiresIn: Int, val interval: Int)

    private fun pairingCall(function: String, body: JSONObject): JSONObject {
        val request = Request.Builder()
            .url(Constants.SUPABASE_URL.trimEnd('/') + "/rest/v1/rpc/" + function)
            .header("apikey", Constants.SUPABASE_ANON_KEY)
            .header("Authorization", "Bearer ${Constants.SUPABASE_ANON_KEY}")
            .post(body.toString().toRequestBody("application/json".toMediaType()))
            .build()
        return OkHttpProvider.client.newCall(request).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) throw IllegalStateException(runCatching { JSONObject(text).getString("message") }.getOrDefault("Pairing failed: ${resp.code}"))
            JSONObject(text)
        }
    }

    /** Asks the cloud for a pairing code for this device. */
    suspend fun startDevicePairing(): CloudPairingCode = withContext(Dispatchers.IO) {
        val code = pairingCall("create_device_pairing", JSONObject())
        CloudPairingCode(
            code.getString("device_code"), code.getString("user_code"), code.getString("verification_url"),
            code.optInt("expires_in", 600), code.optInt("interval", 5),
        )
    }

    /**
     * One poll of the pairing: false while the code waits for approval; once approved, the session it
     * hands over is stored and published as [authState], and true is returned.
     */
    suspend fun pollDevicePairing(deviceCode: String): Boolean = withContext(Dispatchers.IO) {
        val answer = pairingCall("poll_device_pairing", JSONObject().put("p_device_code", deviceCode))
        when (answer.optString("status")) {
            "pending" -> return@withContext false
            "approved" -> Unit
            else -> throw IllegalStateException("Pairing code expired")
        }
        val access = answer.getString("access_token")
        val refresh = answer.getString("refresh_token")
        val user = answer.getJSONObject("user")
        signInWithSessionTokensSession(access, refresh)
        context.dataStore.edit { prefs ->
            prefs[PrefsKeys.ACCESS_TOKEN] = access
            prefs[PrefsKeys.REFRESH_TOKEN] = refresh
            prefs[PrefsKeys.USER_ID] = user.getString("id")
            prefs[PrefsKeys.USER_EMAIL] = user.optString("email")
        }
        _authState.value = AuthState.Authenticated(user.getString("id"), user.optString("email").ifBlank { null })
        true
    }
}
