/*
 * Drives TraktSyncService.syncWatchedState end to end against a TraktStandIn and a FakeSupabase.
 * Both are started as the test instance is built and stopped after every test. Each test first
 * connects a profile with connectedAs, then seeds watches, playback and Supabase rows, and checks
 * both stores afterward. The repository and the service need each other, so the repository gets a
 * lambda that reads the lateinit service only when it is invoked.
 */
package com.zenvaria.tv.data.repository

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.test.core.app.ApplicationProvider
import com.zenvaria.tv.data.api.SupabaseApi
import com.zenvaria.tv.standin.TraktStandIn
import com.zenvaria.tv.util.settingsDataStore
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TraktSyncServiceTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val trakt = TraktStandIn().apply { start() }
    private val supabase = FakeSupabase().apply { start() }
    private val profiles = ProfileManager(context, ProfileRepository(context))
    private lateinit var service: TraktSyncService
    /**
     * Property initializers and the init block run in text order, so this lambda exists before
     * service is assigned; invoking it before the init block ran would throw
     * UninitializedPropertyAccessException.
     */
    private val repository = traktRepository(context, profiles, trakt, { service })

    init {
        // The Supabase API is built on demand, and the trailing slash is needed because Retrofit
        // rejects base URLs without one.
        service = TraktSyncService(context, repository.traktApi, { retrofitApi<SupabaseApi>("${supabase.url}/") }, repository, profiles)
    }

    @After
    fun stop() {
        trakt.stop()
        supabase.stop()
    }

    /**
     * Stores the active profile and a Supabase session for user u1, then completes the device-code
     * flow, approving the user code before polling with the device code.
     */
    private fun connectedAs(profile: String) = runBlocking {
        context.settingsDataStore.edit { it[stringPreferencesKey("active_profile_id")] = profile }
        context.dataStore.edit {
            it[AuthRepository.PrefsKeys.ACCESS_TOKEN] = "session"
            it[AuthRepository.PrefsKeys.USER_ID] = "u1"
        }
        val code = repository.getDeviceCode()
        trakt.approve(code.userCode)
        repository.pollForToken(code.deviceCode)
    }

    @Test
    fun syncWritesTraktWatchesToSupabaseAndBackAndDropsStalePlaybackInChunksOfFifty() = runBlocking {
        connectedAs("p1")
        trakt.watch(7201, 1, 1, "2026-02-01T10:00:00Z")
        trakt.watch(7201, 1, 2, "2026-02-02T10:00:00Z")
        trakt.watch(9101, null, null, "2026-02-02T12:00:00Z")
        trakt.pause(9104, null, null, 30f, "2026-02-03T10:00:00Z")
        // A Supabase-only episode, absent from Trakt, which the assertions below expect to find in
        // Trakt's history after the sync.
        supabase.rows("watched_episodes") += mutableMapOf("user_id" to "u1", "profile_id" to "p1", "show_tmdb_id" to 7202,
            "season_number" to 1, "episode_number" to 1, "watched" to true, "watched_at" to "2026-01-20T10:00:00Z", "source" to "app")
        repeat(120) {
            supabase.rows("watch_history") += mutableMapOf("id" to "old$it", "user_id" to "u1", "profile_id" to "p1",
                "media_type" to "movie", "show_tmdb_id" to 5000 + it, "source" to "trakt")
        }

        val summary = service.syncWatchedState().getOrThrow()

        // The counts match the setup: two Trakt episodes, one Trakt movie, one Supabase-only
        // episode and 120 stale rows.
        assertEquals(TraktSyncService.SyncSummary(2, 1, 1, 120), summary)
        assertEquals(setOf(7201, 7202), supabase.rows("watched_episodes").map { (it["show_tmdb_id"] as Number).toInt() }.toSet())
        assertEquals(listOf(9101), supabase.rows("watched_movies").map { (it["tmdb_id"] as Number).toInt() })
        assertEquals(true, trakt.history.any { it.tmdb == 7202 && it.season == 1 && it.episode == 1 })
        assertEquals(listOf(9104), supabase.rows("watch_history").map { (it["show_tmdb_id"] as Number).toInt() })
        // Removing 120 stale rows in batches of fifty takes 50, 50 and 20, so three delete calls.
        assertEquals(3, supabase.deletes["watch_history"])
        assertEquals(TraktSyncService.SyncState.COMPLETED, service.syncState.value)
    }

    @Test
    fun syncIsSkippedWhenTraktHasNoActivitySinceTheLastSync() = runBlocking {
        connectedAs("p2")
        trakt.watch(7201, 1, 1, "2026-02-01T10:00:00Z")
        // A last_sync_at later than the only Trakt watch, so the sync finds nothing new and writes
        // no rows.
        supabase.rows("sync_state") += mutableMapOf("user_id" to "u1", "profile_id" to "p2", "last_sync_at" to "2026-03-01T00:00:00Z")

        assertEquals(TraktSyncService.SyncSummary(0, 0, 0, 0), service.syncWatchedState().getOrThrow())
        assertEquals(emptyList<Any>(), supabase.rows("watched_episodes"))
    }
}
