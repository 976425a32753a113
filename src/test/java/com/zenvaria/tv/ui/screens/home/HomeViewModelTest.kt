/*
 * Tests HomeViewModel without the UI. Each test builds it through homeViewModel on this class's
 * repositories, which share one ProfileManager, then drives its public calls and waits on uiState
 * with await. setUp starts StandIns and signs in to the account before the repositories are made.
 * clearSettings stops every view model built, empties the settings store and deletes the progress
 * saved for 9102. The tests cover row order, anime filtering, continue watching and watchlist
 * placement, reload request ids, profile switching, a hanging hero details request and the apps
 * row.
 */
package com.zenvaria.tv.ui.screens.home

import com.zenvaria.tv.TestStores
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import com.zenvaria.tv.data.repository.AuthRepository
import com.zenvaria.tv.data.repository.TraktRepository
import com.zenvaria.tv.data.repository.TraktSyncService
import com.zenvaria.tv.data.repository.traktRepository
import okhttp3.OkHttpClient
import com.zenvaria.tv.data.model.MediaType
import com.zenvaria.tv.data.repository.CW_HIDDEN_KEY
import com.zenvaria.tv.data.repository.CW_SORT_ORDER_KEY
import com.zenvaria.tv.data.repository.HomeServerRepository
import com.zenvaria.tv.data.repository.MediaRepository
import com.zenvaria.tv.data.repository.ProfileManager
import com.zenvaria.tv.data.repository.ProfileRepository
import com.zenvaria.tv.data.repository.WatchHistoryRepository
import com.zenvaria.tv.data.repository.WatchlistRepository
import com.zenvaria.tv.di.AppModule
import com.zenvaria.tv.standin.StandIns
import com.zenvaria.tv.util.settingsDataStore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HomeViewModelTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private lateinit var history: WatchHistoryRepository
    private lateinit var watchlist: WatchlistRepository
    private lateinit var trakt: TraktRepository
    private lateinit var profiles: ProfileManager

    @Before
    fun setUp() {
        StandIns.start()
        // One ProfileManager on a fresh ProfileRepository; the same instance backs trakt, history
        // and watchlist.
        profiles = ProfileManager(context, ProfileRepository(context))
        // Playback progress lives in the cloud account's watch_history: signed in to the stand-in's account.
        runBlocking { AuthRepository(context).signIn(StandIns.EMAIL, StandIns.PASSWORD).getOrThrow() }
        // trakt must exist before history, whose sync service takes both its traktApi and the
        // repository itself; the Supabase API is passed as a lambda that builds it when called.
        trakt = traktRepository(context, profiles)
        history = WatchHistoryRepository(
            TraktSyncService(context, trakt.traktApi, { AppModule.provideSupabaseApi(OkHttpClient()) }, trakt, profiles)
        )
        watchlist = WatchlistRepository(context, profiles)
    }

    /** The settings store outlives a test in this JVM; each test starts from an empty one. */
    @After
    fun clearSettings() {
        // The view models are stopped before the store edits below.
        TestStores.stop(homeViewModels)
        TestStores.offMain {
            context.settingsDataStore.edit { it.clear() }
            // The progress goes from the default profile's rows, whichever profile a test left active.
            profiles.initialize()
            // Several tests save progress for 9102, so it is removed after each one; 9101's
            // progress is removed inside the test that saves it.
            history.removeProgress(MediaType.MOVIE, 9102)
        }
    }

    /**
     * Passes this class's repositories, so progress saved through history is what the view model
     * reads.
     */
    private fun viewModel(): HomeViewModel = homeViewModel(context, profiles, trakt, history, watchlist)

    @Test
    fun rowsFollowTheSavedOrderAndAnimeIsFilteredByTheStandIn() {
        val state = viewModel().await("rows") { it.categories.isNotEmpty() }
        // The exact row ids in order, ending with installed_apps.
        assertEquals(listOf("trending_movies", "trending_tv", "trending_anime", "mdblist_top10_movies_week", "mdblist_series_worth_a_look", "installed_apps"), state.categories.map { it.id })
        // The first three trending movies, in the order the view model keeps them.
        assertEquals(listOf(9101, 9102, 9104), state.categories[0].items.take(3).map { it.id })
        // Genre 16 + keyword 210024, aired within 18 months, at least 10 votes: 7303 has 6 votes, 7304 aired in 2019.
        assertEquals(listOf(7301, 7302), state.categories[2].items.map { it.id })
        // The installed apps row ends with an item whose status is "all_apps".
        assertEquals("all_apps", state.categories.last().items.last().status)
    }

    @Test
    fun continueWatchingAndWatchlistRowsFollowTheirPlacementSettings() = runBlocking<Unit> {
        // Sort order "1" puts continue watching at index 1, right after trending_movies.
        context.settingsDataStore.edit { it[CW_SORT_ORDER_KEY] = "1" }
        // Saved with 0.4 and with 40 and 100 as the last two values; the row item reports progress
        // 40.
        history.saveProgress(MediaType.MOVIE, 9102, "Orbit of Ash", null, null, null, null, null, 0.4f, 100L, 40L)
        val vm = viewModel()
        var state = vm.await("continue watching") { s -> s.categories.any { it.id == "continue_watching" } }
        assertEquals("continue_watching", state.categories[1].id)
        assertEquals(40, state.categories[1].items.single().progress)
        assertEquals("Orbit of Ash", state.categories[1].items.single().title)

        // Adds the first trending movie, 9101, which the watchlist row then holds alone.
        vm.addToWatchlist(state.categories[0].items.first())
        // The watchlist row comes right after continue watching (sort order 0 is an offset).
        state = vm.await("watchlist after continue watching") { s -> s.categories.getOrNull(2)?.id == "my_watchlist" }
        assertEquals(9101, state.categories[2].items.single().id)

        // Hiding and showing again go through the same settings key, and the same view model
        // follows each edit.
        context.settingsDataStore.edit { it[CW_HIDDEN_KEY] = true }
        vm.await("continue watching hidden") { s -> s.categories.none { it.id == "continue_watching" } }

        context.settingsDataStore.edit { it[CW_HIDDEN_KEY] = false }
        val cw = vm.await("shown again") { s -> s.categories.any { it.id == "continue_watching" } }.categories.single { it.id == "continue_watching" }.items.single()
        // Removing the only continue watching item drops the whole row.
        vm.removeFromContinueWatching(cw)
        vm.await("removed title") { s -> s.categories.none { it.id == "continue_watching" } }
    }

    @Test
    fun aTitlePlayedPartWayShowsAfterTheReloadDelayAndStaysWhenALaterReloadComesBackEmpty() = runBlocking<Unit> {
        // The progress is saved only after the first rows are out, so it reaches the row through a
        // later reload.
        val vm = viewModel()
        vm.await("rows") { s -> s.categories.isNotEmpty() }
        history.saveProgress(MediaType.MOVIE, 9102, "Orbit of Ash", null, null, null, null, null, 0.4f, 100L, 40L)
        val cw = vm.await("continue watching") { s -> s.categories.any { it.id == "continue_watching" } }
            .categories.single { it.id == "continue_watching" }.items.single()
        assertEquals("Orbit of Ash" to 40, cw.title to cw.progress)

        // The store loses the title (another device finished it): the reload reads nothing and the row stays.
        TestStores.offMain { history.removeProgress(MediaType.MOVIE, 9102) }
        // Called with the current request id, the reload reads nothing, and the row keeps [9102].
        vm.continueWatchingReload(vm.loadHomeRequestId)
        assertEquals(listOf(9102), vm.uiState.value.categories.single { it.id == "continue_watching" }.items.map { it.id })

        // A reload begun for an older home load changes nothing.
        TestStores.offMain { history.saveProgress(MediaType.MOVIE, 9101, "The Lantern Keeper", null, null, null, null, null, 0.5f, 100L, 50L) }
        // loadHomeData brings a new request id, so loadHomeRequestId - 1 names the earlier load,
        // whose reload changes nothing even though 9101 now has progress.
        vm.loadHomeData()
        vm.continueWatchingReload(vm.loadHomeRequestId - 1)
        assertEquals(listOf(9102), vm.uiState.value.categories.single { it.id == "continue_watching" }.items.map { it.id })
        // The newer load's own reload then shows only 9101, since 9102 was removed above.
        vm.await("newer load's reload") { s -> s.categories.firstOrNull { it.id == "continue_watching" }?.items?.map { it.id } == listOf(9101) }
        // @After removes only 9102, so this test removes 9101 itself.
        TestStores.offMain { history.removeProgress(MediaType.MOVIE, 9101) }
    }

    @Test
    fun switchingTheProfileReloadsHomeWithoutThePreviousProfilesContinueWatching() = runBlocking<Unit> {
        history.saveProgress(MediaType.MOVIE, 9102, "Orbit of Ash", null, null, null, null, null, 0.4f, 100L, 40L)
        val vm = viewModel()
        vm.await("continue watching") { s -> s.categories.any { it.id == "continue_watching" } }
        // The switch goes through a new ProfileRepository, not through the test's ProfileManager.
        TestStores.offMain { ProfileRepository(context).setActiveProfile("second") }
        // Waits for a finished load with trending rows and no continue watching, since the saved
        // 9102 belongs to the previous profile.
        vm.await("the second profile's rows") { s ->
            !s.isLoading && s.categories.any { it.id == "trending_movies" } && s.categories.none { it.id == "continue_watching" }
        }
        // Clears the active profile so that later tests run on the default one.
        TestStores.offMain { ProfileRepository(context).clearActiveProfile() }
    }

    @Test
    fun aCardFocusedWhileTheLastHerosDetailsLoadStaysTheHero() {
        // Midnight Ferry's details answer only when the test lets them.
        val gate = java.util.concurrent.atomic.AtomicBoolean(false)
        val requested = java.util.concurrent.CountDownLatch(1)
        val release = java.util.concurrent.CountDownLatch(1)
        val client = AppModule.provideOkHttpClient().newBuilder().addInterceptor { chain ->
            if (gate.get() && chain.request().url.encodedPath.endsWith("/movie/9104")) {
                requested.countDown()
                // Blocks the OkHttp call up to 10 s, so 9104's details stay outstanding while
                // focus moves.
                release.await(10, java.util.concurrent.TimeUnit.SECONDS)
            }
            chain.proceed(chain.request())
        }.build()
        // MediaRepository is built on the intercepted client, so this view model's TMDB calls pass
        // through the gate.
        val media = MediaRepository(AppModule.provideTmdbApi(client), HomeServerRepository(context, OkHttpClient()))
        val vm = homeViewModel(context, profiles, trakt, history, watchlist, media = media)
        try {
            val row = vm.await("rows") { it.categories.isNotEmpty() }.categories[0]
            // Positions 1 and 2 of the first row are 9102 and 9104, the indices that
            // onFocusChanged uses below.
            assertEquals(listOf(9102, 9104), row.items.subList(1, 3).map { it.id })
            gate.set(true)
            // Focus on row 0, item 2, which is 9104, asks for its details, and that call hangs.
            vm.onFocusChanged(0, 2, false)
            // awaitState polls the latch count until the request has arrived.
            awaitState("Midnight Ferry's details asked", { requested.count }) { it == 0L }
            // Focus moves on to Orbit of Ash while that request hangs.
            vm.onFocusChanged(0, 1, false)
            // Hero 9102 with details no longer loading shows the later focus wins while 9104's
            // call still hangs.
            val state = vm.await("Orbit of Ash's details") { !it.heroDetailsLoading }
            assertEquals(9102, state.heroItem?.id)
        } finally {
            // Frees the blocked call whatever the outcome, so it does not wait out the 10 s.
            release.countDown()
        }
    }

    @Test
    fun appsRowListsLaunchablePackagesAndLaunchesThem() {
        // A launcher activity is registered on Robolectric's shadow package manager so that the
        // apps row has a package to list.
        val component = ComponentName("org.example.notes", "org.example.notes.Main")
        shadowOf(context.packageManager).apply {
            addActivityIfNotPresent(component)
            addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
        val state = viewModel().await("rows") { it.categories.isNotEmpty() }
        val apps = state.categories.single { it.id == "installed_apps" }.items
        // Apps are identified by the status "app:" followed by the package name; on failure, the
        // message prints all statuses.
        assertTrue(apps.map { it.status }.toString(), apps.any { it.status == "app:org.example.notes" })

        launchApp(context, "org.example.notes")
        // Robolectric records the started intent instead of running it; its component names the
        // launched package.
        val started = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).nextStartedActivity
        assertEquals("org.example.notes", started.component?.packageName)
    }
}
