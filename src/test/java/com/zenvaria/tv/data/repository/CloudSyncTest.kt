package com.zenvaria.tv.data.repository

import androidx.datastore.preferences.core.edit
import com.zenvaria.tv.TestStores
import com.zenvaria.tv.data.model.Profile
import com.zenvaria.tv.standin.StandIns
import com.zenvaria.tv.util.SKIP_PROFILE_SELECTION_KEY
import com.zenvaria.tv.util.settingsDataStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CloudSyncTest {
    init {
        StandIns.start()
        TestStores.reset()
    }

    private val context = TestStores.context

    private suspend fun app(): Pair<CloudSyncRepository, ProfileRepository> {
        val auth = AuthRepository(context).apply { checkAuthState() }
        val profiles = ProfileRepository(context)
        return CloudSyncRepository(context, OkHttpClient(), WatchlistRepository(), auth, profiles) to profiles
    }

    /** Local state on one device, pushed; then a fresh app (stores wiped but for [keep]) pulls it. */
    private suspend fun pushThenPullIntoFreshApp(signIn: Boolean, keep: (androidx.datastore.preferences.core.MutablePreferences) -> Unit) {
        if (signIn) AuthRepository(context).signIn(StandIns.EMAIL, StandIns.PASSWORD).getOrThrow()
        val (cloud, profiles) = app()
        profiles.replaceProfiles(listOf(Profile("p1", "Anna", avatarId = 3), Profile("p2", "Ben")))
        context.settingsDataStore.edit { it[SKIP_PROFILE_SELECTION_KEY] = true; it[USER_TMDB_API_KEY] = "tmdb-key" }
        cloud.pushToCloud().getOrThrow()
        assertTrue(context.settingsDataStore.data.first()[LAN_SYNC_LAST_MODIFIED_KEY]!!.toLong() > 0)

        TestStores.reset(settings = keep)
        if (signIn) AuthRepository(context).signIn(StandIns.EMAIL, StandIns.PASSWORD).getOrThrow()
        val (freshCloud, freshProfiles) = app()
        assertEquals(CloudSyncRepository.RestoreResult.RESTORED, freshCloud.pullFromCloud())
        assertEquals(listOf("Anna", "Ben"), freshProfiles.getProfiles().map { it.name })
        assertEquals(3, freshProfiles.getProfiles().first().avatarId)
        val prefs = context.settingsDataStore.data.first()
        assertEquals(true to "tmdb-key", prefs[SKIP_PROFILE_SELECTION_KEY] to prefs[USER_TMDB_API_KEY])
    }

    @Test
    fun pushThenPullThroughSupabaseRest() = runBlocking {
        assertEquals(CloudSyncRepository.RestoreResult.NOT_SIGNED_IN, app().first.pullFromCloud())
        pushThenPullIntoFreshApp(signIn = true) {}
    }

    @Test
    fun pushThenPullThroughTheSyncServer() = runBlocking {
        val url = StandIns.syncServer.url + "/"
        context.settingsDataStore.edit { it[SYNC_SERVER_URL_KEY] = url }
        assertTrue(app().first.checkSyncServer(url))
        pushThenPullIntoFreshApp(signIn = false) { it[SYNC_SERVER_URL_KEY] = url }
    }
}
