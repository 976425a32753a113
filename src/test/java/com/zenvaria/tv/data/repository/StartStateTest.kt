/*
 * Checks the state read back from stored preferences at start-up. AuthRepository stays signed out
 * with only an access token and user id, and signs in once the refresh token and email are stored
 * as well. A profile stored as active scopes ProfileManager's keys until clearProfileCaches, which
 * takes every profile-scoped repository, returns them to the default scope. The stores are reset
 * when each test instance is built and again after each test.
 */
package com.zenvaria.tv.data.repository

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.test.core.app.ApplicationProvider
import com.zenvaria.tv.util.settingsDataStore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import com.zenvaria.tv.TestStores
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartStateTest {
    init {
        com.zenvaria.tv.TestStores.reset()
    }

    private val context: Context = ApplicationProvider.getApplicationContext()

    /** What the test saved in the stores goes with it. */
    @After
    fun clearStores() = TestStores.offMain { TestStores.reset() }

    @Test
    fun authStateNeedsBothTokensAndAUserId() = runBlocking {
        val auth = AuthRepository(context)
        context.dataStore.edit {
            // This first write leaves out the refresh token.
            it[AuthRepository.PrefsKeys.ACCESS_TOKEN] = "a"
            it[AuthRepository.PrefsKeys.USER_ID] = "u1"
        }
        auth.checkAuthState()
        assertEquals(AuthState.Unauthenticated, auth.authState.value)

        context.dataStore.edit {
            it[AuthRepository.PrefsKeys.REFRESH_TOKEN] = "r"
            it[AuthRepository.PrefsKeys.USER_EMAIL] = "me@example.org"
        }
        auth.checkAuthState()
        // Authenticated is compared by equality, holding the stored user id and email.
        assertEquals(AuthState.Authenticated("u1", "me@example.org"), auth.authState.value)
    }

    @Test
    fun activeProfileScopesKeysAndSwitchingResetsToDefault() = runBlocking {
        context.settingsDataStore.edit {
            // The name is stored padded and capitalised on purpose; getProfileNameSync is expected
            // to give it trimmed and lower-cased.
            it[stringPreferencesKey("profiles_json")] = """[{"id":"p7","name":"  Kids ","color":0,"avatarId":1}]"""
            it[stringPreferencesKey("active_profile_id")] = "p7"
        }
        val profiles = ProfileRepository(context)
        val manager = ProfileManager(context, profiles)
        // initialize must run before the keys are built, so that "theme" under p7 becomes
        // "profile_p7_theme".
        manager.initialize()
        assertEquals("profile_p7_theme", manager.profileStringKey("theme").name)
        assertEquals("kids", manager.getProfileNameSync())

        val trakt = traktRepository(context, manager)
        // Once the caches are cleared, keys fall back to the default scope and no profile is
        // active.
        com.zenvaria.tv.clearProfileCaches(
            trakt, watchHistoryRepository(context, manager, trakt), WatchlistRepository(context, manager), IptvRepository(context, manager, okhttp3.OkHttpClient()), manager, profiles,
        )
        assertEquals("profile_default_theme", manager.profileStringKey("theme").name)
        assertEquals(null, profiles.getActiveProfile())
    }
}
