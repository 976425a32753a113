/*
 * Drives DetailsViewModel against real repositories wired to the StandIns services, and checks the
 * UI state it publishes for a film and for a series. setUp clears the settings store and signs in.
 * It then builds the Trakt, history, watchlist, sync and stream repositories that the view model
 * takes. Each test calls loadDetails and polls uiState through await until the fields it needs are
 * filled. Actions such as marking episodes or toggling the watchlist are checked in the state and
 * also in the repository or server they write to.
 */
package com.zenvaria.tv.ui.screens.details

import com.zenvaria.tv.TestStores
import android.content.Context
import android.os.Looper
import java.time.Duration
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import com.zenvaria.tv.data.model.MediaType
import com.zenvaria.tv.data.repository.AuthRepository
import com.zenvaria.tv.data.repository.CloudSyncRepository
import com.zenvaria.tv.data.repository.LauncherContinueWatchingRepository
import com.zenvaria.tv.data.repository.MediaRepository
import com.zenvaria.tv.data.repository.ProfileManager
import com.zenvaria.tv.data.repository.ProfileRepository
import com.zenvaria.tv.data.repository.SYNC_SERVER_URL_KEY
import com.zenvaria.tv.data.repository.TraktRepository
import com.zenvaria.tv.data.repository.TraktSyncService
import com.zenvaria.tv.data.repository.WatchHistoryRepository
import com.zenvaria.tv.data.repository.HomeServerRepository
import com.zenvaria.tv.data.repository.IptvRepository
import com.zenvaria.tv.data.repository.StreamRepository
import com.zenvaria.tv.data.repository.WatchlistRepository
import com.zenvaria.tv.data.repository.traktRepository
import com.zenvaria.tv.di.AppModule
import com.zenvaria.tv.standin.StandIns
import com.zenvaria.tv.util.settingsDataStore
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DetailsViewModelTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private lateinit var history: WatchHistoryRepository
    private lateinit var watchlist: WatchlistRepository
    private lateinit var trakt: TraktRepository
    private lateinit var vm: DetailsViewModel

    @Before
    fun setUp() {
        StandIns.start()
        // Settings are cleared before any repository is built, so none of them starts from values
        // a previous test saved.
        runBlocking { context.settingsDataStore.edit { it.clear() } }
        val profileRepository = ProfileRepository(context)
        val profiles = ProfileManager(context, profileRepository)
        val auth = AuthRepository(context)
        // Playback rows live in the cloud account's watch_history: signed in to the stand-in's account.
        runBlocking { auth.signIn(StandIns.EMAIL, StandIns.PASSWORD).getOrThrow() }
        trakt = traktRepository(context, profiles)
        // History writes go through TraktSyncService. The Supabase API is handed over as a lambda,
        // so it is built only when the service invokes it.
        history = WatchHistoryRepository(
            TraktSyncService(context, trakt.traktApi, { AppModule.provideSupabaseApi(OkHttpClient()) }, trakt, profiles)
        )
        watchlist = WatchlistRepository(context, profiles)
        vm = DetailsViewModel(
            context, TestStores.mediaRepository(), trakt, history, watchlist,
            LauncherContinueWatchingRepository(context, trakt), CloudSyncRepository(context, OkHttpClient(), watchlist, auth, profileRepository),
            profiles, StreamRepository(context, profiles, OkHttpClient(), HomeServerRepository(context, OkHttpClient()), IptvRepository(context, profiles, OkHttpClient())),
        )
    }

    @After
    fun cleanUp() {
        TestStores.stop(mutableListOf(vm))
        TestStores.offMain {
            // Removes the rows the series tests can leave for show 7201, among them S2E3 saved by
            // the resume test and S1E2 seeded by marking S1E1 watched.
            listOf(1 to 1, 1 to 2, 2 to 3).forEach { (s, e) -> history.removeFromHistory(7201, s, e) }
            context.settingsDataStore.edit { it.clear() }
        }
    }

    /**
     * Polls uiState until check accepts it, with a 10 s wall-clock limit. On timeout the error
     * includes the last state, so a failure here shows which field never arrived.
     */
    private fun await(what: String, check: (DetailsUiState) -> Boolean): DetailsUiState {
        val end = System.currentTimeMillis() + 10_000
        while (!check(vm.uiState.value)) {
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what: ${vm.uiState.value}")
            // The load staggers its lookups with delays on the main clock: let it run on.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            // The short real sleep gives work on other threads time to progress between idles of
            // the main looper.
            Thread.sleep(20)
        }
        return vm.uiState.value
    }

    @Test
    fun filmDetailsComeFromTmdb() {
        vm.loadDetails(MediaType.MOVIE, 9101)
        // Waits for every field at once, because each one arrives from its own lookup and an early
        // state may hold only some of them.
        val state = await("film details") {
            it.cast.isNotEmpty() && it.trailerKey != null && it.collectionItems.isNotEmpty() && it.streamingServices.isNotEmpty() &&
                it.imdbId != null && it.similar.isNotEmpty() && it.reviews.isNotEmpty() && it.logoUrl != null && it.playLabel != null
        }
        assertEquals("The Lantern Keeper", state.item?.title)
        assertEquals(listOf("Mara Quill"), state.cast.map { it.name })
        assertEquals("lantern-trailer", state.trailerKey)
        assertEquals("The Lantern Keeper Collection", state.collectionName)
        assertEquals(listOf(9101, 9105), state.collectionItems.map { it.id })
        assertEquals("Aurora Plus", state.streamingServices.single().name)
        assertEquals("tt9910101", state.imdbId)
        // The English logo wins over the language-less one.
        assertTrue(state.logoUrl!!, state.logoUrl!!.endsWith("/logo-movie-9101-en.png"))
        // The similar list leaves out the film being shown.
        assertFalse(state.similar.any { it.id == 9101 })
        assertEquals("Play", state.playLabel)
    }

    @Test
    fun seriesResumesWhereItWasLeft() = runBlocking<Unit> {
        // Saves S2E3 at progress 0.5 with position 1560 of 3120. The state later reports that
        // position multiplied by 1000 as resumePositionMs, which gives 1_560_000.
        history.saveProgress(MediaType.TV, 7201, "Northwind Station", null, null, 2, 3, null, 0.5f, 3120L, 1560L)
        vm.loadDetails(MediaType.TV, 7201)
        // The saved point S2E3 makes season 2 the current season, so its 6 episodes are loaded
        // rather than season 1's 8.
        val state = await("season 2 and the resume target") { it.episodes.isNotEmpty() && it.seasonProgress.isNotEmpty() && it.playLabel != null && vm.initialLoadComplete }
        assertEquals(2, state.totalSeasons)
        assertEquals(2, state.currentSeason)
        assertEquals(6, state.episodes.size)
        assertEquals("Continue S2E3", state.playLabel)
        assertEquals(1_560_000L, state.resumePositionMs)
        // Nothing marked watched: progress is made up from the resume point.
        assertEquals(mapOf(1 to (8 to 8), 2 to (2 to 6)), state.seasonProgress)
        // With the resume point at S2E3, episodes 1 and 2 count as watched and episode 3 does not.
        // That gives 2 of 6 for season 2 and 8 of 8 for season 1 before it.
        assertEquals(listOf(true, true, false), state.episodes.take(3).map { it.isWatched })
    }

    @Test
    fun markingAnEpisodeWatchedMovesThePlayTargetAndUnmarkingMovesItBack() {
        vm.loadDetails(MediaType.TV, 7201)
        // A show with no history opens on season 1, and its 8 episodes signal that it has loaded.
        // The play target is then its first episode.
        await("season 1") { it.episodes.size == 8 && vm.initialLoadComplete }
        assertEquals("Continue S1E1", vm.uiState.value.playLabel)

        vm.markEpisodeWatched(1, 1, true)
        // Marking S1E1 watched moves the target to S1E2 and raises season 1's progress to 1 of 8.
        var state = await("marked") { it.playLabel == "Continue S1E2" }
        assertTrue(state.episodes[0].isWatched)
        assertEquals(1 to 8, state.seasonProgress[1])
        // The next episode is seeded into the history at 1 %.
        val seeded = runBlocking { history.getContinueWatching() }.single { it.show_tmdb_id == 7201 }
        assertEquals(2, seeded.episode)

        // Unmarking the same episode puts the play target back on S1E1.
        vm.markEpisodeWatched(1, 1, false)
        state = await("unmarked") { it.playLabel == "Continue S1E1" }
        assertFalse(state.episodes[0].isWatched)
    }

    @Test
    fun markingTheSeasonWatchedMarksEveryEpisodeAndUnmarkingClearsThem() {
        vm.loadDetails(MediaType.TV, 7201)
        await("season 1") { it.episodes.size == 8 && vm.initialLoadComplete }
        vm.markSeasonWatched(true)
        var state = await("season marked") { it.seasonProgress[1] == (8 to 8) }
        assertTrue(state.episodes.all { it.isWatched })
        // Trakt's watched set holds one key per episode in the form show_tmdb:show:season:episode.
        // Filtering on the season 1 prefix leaves out keys for any other season.
        assertEquals((1..8).map { "show_tmdb:7201:1:$it" }.toSet(), runBlocking { trakt.getWatchedEpisodesForShow(7201) }.filter { it.startsWith("show_tmdb:7201:1:") }.toSet())

        vm.markSeasonWatched(false)
        state = await("season unmarked") { it.seasonProgress[1] == (0 to 8) }
        assertTrue(state.episodes.none { it.isWatched })
        // After unmarking, no season 1 key remains.
        assertTrue(runBlocking { trakt.getWatchedEpisodesForShow(7201) }.none { it.startsWith("show_tmdb:7201:1:") })
    }

    @Test
    fun watchlistToggleAddsAndRemovesAndTellsTheSyncServer() = runBlocking<Unit> {
        // The sync server URL is saved first so the toggle's change reaches StandIns.syncServer.
        // That server keys its watchlist as type/id, which here is movie/9104.
        context.settingsDataStore.edit { it[SYNC_SERVER_URL_KEY] = StandIns.syncServer.url }
        vm.loadDetails(MediaType.MOVIE, 9104)
        await("details") { it.item != null }
        vm.toggleWatchlist()
        var state = await("added") { it.isInWatchlist }
        // Each toggle both flips isInWatchlist and sets a toast naming the change.
        assertEquals("Added to watchlist", state.toastMessage)
        assertEquals(listOf(9104), watchlist.watchlistItems.value.map { it.id })
        assertTrue(StandIns.syncServer.watchlist.containsKey("movie/9104"))

        vm.toggleWatchlist()
        state = await("removed") { !it.isInWatchlist }
        assertEquals("Removed from watchlist", state.toastMessage)
        assertTrue(watchlist.watchlistItems.value.isEmpty())
        assertFalse(StandIns.syncServer.watchlist.containsKey("movie/9104"))
    }

    @Test
    fun personModalListsTheKnownForTitles() {
        vm.loadDetails(MediaType.MOVIE, 9101)
        await("cast") { it.cast.isNotEmpty() }
        // Opens the person behind the first cast entry by id. The person arrives asynchronously
        // and is awaited below.
        vm.openPerson(vm.uiState.value.cast.first().id)
        val person = await("person") { it.person != null }.person!!
        assertEquals("Mara Quill", person.name)
        assertEquals(setOf(9101, 9104), person.knownFor.orEmpty().map { it.id }.toSet())
        // closePerson clears the person at once, which is why it is asserted without waiting.
        vm.closePerson()
        assertEquals(null, vm.uiState.value.person)
    }
}
