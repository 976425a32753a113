/*
 * Exercises CloudSyncRepository round trips. State written on one device is pushed, the stores are
 * reset as for a fresh install, and a new pair from TestStores.device pulls it back. Two
 * transports are covered: signed-in Supabase REST, and a sync server whose URL sits in settings.
 * Further tests carry per-profile Trakt tokens, IPTV config, watchlist and local
 * continue-watching, and check the profile screen's first load after sign-in. Every test starts
 * and ends with reset stores.
 */
package com.zenvaria.tv.data.repository

import android.os.Looper
import androidx.datastore.preferences.core.edit
import com.zenvaria.tv.TestStores
import com.zenvaria.tv.data.model.MediaItem
import com.zenvaria.tv.data.model.MediaType
import com.zenvaria.tv.data.model.Profile
import com.zenvaria.tv.standin.StandIns
import com.zenvaria.tv.ui.screens.profile.ProfileViewModel
import com.zenvaria.tv.util.SKIP_PROFILE_SELECTION_KEY
import com.zenvaria.tv.util.settingsDataStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CloudSyncTest {
    init {
        StandIns.start()
        TestStores.reset()
    }

    private val context = TestStores.context

    /** Local state on one device, pushed; then a fresh app (stores wiped but for [keep]) pulls it. */
    private suspend fun pushThenPullIntoFreshApp(signIn: Boolean, keep: (androidx.datastore.preferences.core.MutablePreferences) -> Unit) {
        // The pair's first is the cloud repository and its second the profile repository. The REST
        // test passes signIn true; the sync-server test passes false and relies on the stored URL
        // instead.
        val (cloud, profiles) = TestStores.device(signIn)
        profiles.replaceProfiles(listOf(Profile("p1", "Anna", avatarId = 3), Profile("p2", "Ben")))
        // Non-profile settings are written as well, so the pull below must restore more than
        // profiles.
        context.settingsDataStore.edit { it[SKIP_PROFILE_SELECTION_KEY] = true; it[USER_TMDB_API_KEY] = "tmdb-key" }
        cloud.pushToCloud().getOrThrow()
        // The push must stamp a last-modified value stored as text. A missing key throws on !!,
        // and a stamp of zero or less fails the comparison.
        assertTrue(context.settingsDataStore.data.first()[LAN_SYNC_LAST_MODIFIED_KEY]!!.toLong() > 0)

        // Everything is wiped except what keep writes back into settings; the sync-server test
        // uses it to keep its URL, so the fresh device still points at that server.
        TestStores.reset(settings = keep)
        val (freshCloud, freshProfiles) = TestStores.device(signIn)
        // RESTORED is expected only after a push; the REST test shows that a signed-out device
        // with no server configured gets NOT_SIGNED_IN.
        assertEquals(CloudSyncRepository.RestoreResult.RESTORED, freshCloud.pullFromCloud())
        assertEquals(listOf("Anna", "Ben"), freshProfiles.getProfiles().map { it.name })
        // Only Anna's avatarId is given, so 3 surviving shows that profile fields beyond the name
        // travel.
        assertEquals(3, freshProfiles.getProfiles().first().avatarId)
        val prefs = context.settingsDataStore.data.first()
        // Both settings are compared as one pair, so one assertion covers both keys.
        assertEquals(true to "tmdb-key", prefs[SKIP_PROFILE_SELECTION_KEY] to prefs[USER_TMDB_API_KEY])
    }

    /** What the test saved in the stores goes with it. */
    @After
    fun clearStores() = TestStores.offMain { TestStores.reset() }

    @Test
    fun pushThenPullThroughSupabaseRest() = runBlocking {
        // This runs before any push: with signIn false and no sync server URL stored, the pull
        // refuses rather than reporting nothing to restore.
        assertEquals(CloudSyncRepository.RestoreResult.NOT_SIGNED_IN, TestStores.device(signIn = false).first.pullFromCloud())
        pushThenPullIntoFreshApp(signIn = true) {}
    }

    @Test
    fun pushThenPullThroughTheSyncServer() = runBlocking {
        // The same slash-terminated string is saved, probed, and then kept through the reset.
        val url = StandIns.syncServer.url + "/"
        context.settingsDataStore.edit { it[SYNC_SERVER_URL_KEY] = url }
        // The server must answer the probe before the round trip is attempted.
        assertTrue(TestStores.device(signIn = false).first.checkSyncServer(url))
        pushThenPullIntoFreshApp(signIn = false) { it[SYNC_SERVER_URL_KEY] = url }
    }

    @Test
    fun eachProfilesTraktIptvWatchlistAndContinueWatchingTravel() = runBlocking {
        val (cloud, profiles) = TestStores.device(signIn = true)
        profiles.replaceProfiles(listOf(Profile("p1", "Anna"), Profile("p2", "Ben")))
        profiles.setActiveProfile("p1")
        // getProfileId is called once for its side effect and its result is dropped, before the
        // manager is handed to the repositories below.
        val manager = ProfileManager(context, profiles).apply { getProfileId() }
        val trakt = traktRepository(context, manager)
        // The tokens go straight into settings under the keys the repository gives for the active
        // profile, so no Trakt login is needed.
        context.settingsDataStore.edit { it[trakt.accessTokenKey()] = "trakt-anna"; it[trakt.refreshTokenKey()] = "refresh-anna" }
        IptvRepository(context, manager, OkHttpClient()).run {
            saveConfig("http://127.0.0.1:1/anna.m3u", "http://127.0.0.1:1/anna.xml")
            toggleFavoriteChannel("news-1")
        }
        WatchlistRepository(context, manager).run {
            addToWatchlist(MediaType.MOVIE, 9101, MediaItem(9101, "The Lantern Keeper", MediaType.MOVIE, image = "/poster-9101.png"))
            addToWatchlist(MediaType.TV, 7201, MediaItem(7201, "Northwind Station", MediaType.TV))
        }
        // Of the trailing numbers, only the 40 is read back, as this title's progress after the
        // pull.
        trakt.saveLocalContinueWatching(MediaType.MOVIE, 9104, "Midnight Ferry", null, null, null, null, null, 40, 1200, 3000)
        cloud.pushToCloud().getOrThrow()

        TestStores.reset()
        // The IPTV preferences file is cleared by hand beside the reset, so the IPTV values read
        // later can only come from the pull.
        context.getSharedPreferences("iptv_config_key", 0).edit().clear().commit()
        val (freshCloud, freshProfiles) = TestStores.device(signIn = true)
        assertEquals(CloudSyncRepository.RestoreResult.RESTORED, freshCloud.pullFromCloud())
        // The active profile is set again after the pull, before any p1-scoped data is read.
        freshProfiles.setActiveProfile("p1")
        val freshManager = ProfileManager(context, freshProfiles).apply { getProfileId() }
        val freshTrakt = traktRepository(context, freshManager)
        assertEquals("Bearer trakt-anna", freshTrakt.authorization())
        val iptv = IptvRepository(context, freshManager, OkHttpClient())
        assertEquals(listOf("http://127.0.0.1:1/anna.m3u"), iptv.getConfig().playlists.map { it.m3uUrl })
        assertEquals(listOf("news-1"), iptv.favoriteChannelIds())
        val watchlist = WatchlistRepository(context, freshManager).loadWatchlist()
        // The show comes back ahead of the movie, and the movie's poster path must survive the
        // trip.
        assertEquals(listOf("Northwind Station", "The Lantern Keeper"), watchlist.map { it.title })
        assertEquals("/poster-9101.png", watchlist.last().image)
        assertEquals(listOf("Midnight Ferry" to 40), freshTrakt.getLocalContinueWatching().map { it.title to it.progress })

        freshProfiles.setActiveProfile("p2")
        // p2 never had Trakt tokens, so per-profile scoping must give it no authorization value.
        assertEquals(null, traktRepository(context, ProfileManager(context, freshProfiles).apply { getProfileId() }).authorization())
    }

    @Test
    fun firstSignInOnAFreshDeviceShowsTheAccountsProfiles() {
        val (cloud, profiles) = TestStores.device(signIn = true)
        // Only the setup runs inside runBlocking; the view model below loads on its own while the
        // main looper is driven by hand.
        runBlocking {
            profiles.replaceProfiles(listOf(Profile("p9", "Cleo")))
            cloud.pushToCloud().getOrThrow()
        }

        TestStores.reset()
        val (freshCloud, freshProfiles) = TestStores.device(signIn = true)
        val manager = ProfileManager(context, freshProfiles)
        val trakt = traktRepository(context, manager)
        // No load call is made, so the view model is expected to fetch the account's profiles by
        // itself once it is built.
        val viewModel = ProfileViewModel(
            freshProfiles, manager, trakt, watchHistoryRepository(context, manager, trakt),
            WatchlistRepository(context, manager), IptvRepository(context, manager, OkHttpClient()), freshCloud, ProfileAvatarImageManager(context),
        )
        // This polls for up to 10 seconds: idle runs the tasks queued on the main looper, and the
        // sleep gives background work time to post more. The loop stops as soon as profiles
        // appear.
        val deadline = System.currentTimeMillis() + 10_000
        while (viewModel.uiState.value.profiles.isEmpty() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        // Cleo comes from the cloud even though the test never calls pullFromCloud on the fresh
        // device.
        assertEquals(listOf("Cleo"), viewModel.uiState.value.profiles.map { it.name })
    }
}
