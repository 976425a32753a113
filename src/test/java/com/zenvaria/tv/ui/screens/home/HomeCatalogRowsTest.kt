/*
 * Builds HomeViewModel over real profile, catalog, media and stream repositories that talk to the
 * StandIns addon and MDBList services. It checks which rows Home shows, in what order, and what a
 * page of a custom catalog holds. setUp resets the stores, installs the addon and copies its
 * manifest catalogs into the catalog repository, so every test starts with the addon's rows saved.
 * clear removes the addon, undoes the tests' changes to the services' data and clears the
 * settings.
 */
package com.zenvaria.tv.ui.screens.home

import com.zenvaria.tv.TestStores
import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import com.zenvaria.tv.data.model.Addon
import com.zenvaria.tv.data.model.CatalogConfig
import com.zenvaria.tv.data.model.CatalogKind
import com.zenvaria.tv.data.model.CatalogSourceType
import com.zenvaria.tv.data.model.CollectionSourceConfig
import com.zenvaria.tv.data.repository.CatalogRepository
import com.zenvaria.tv.data.repository.HomeServerRepository
import com.zenvaria.tv.data.repository.IptvRepository
import com.zenvaria.tv.data.repository.StreamRepository
import com.zenvaria.tv.data.repository.MediaRepository
import com.zenvaria.tv.data.repository.ProfileManager
import com.zenvaria.tv.data.repository.ProfileRepository
import com.zenvaria.tv.di.AppModule
import com.zenvaria.tv.standin.MdblistStandIn
import com.zenvaria.tv.standin.StandIns
import com.zenvaria.tv.util.settingsDataStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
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

/** Home's catalog rows from the addon and MDBList stand-ins, collection rails, paging and sticky rows. */
@RunWith(RobolectricTestRunner::class)
class HomeCatalogRowsTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private lateinit var profiles: ProfileManager
    private lateinit var catalogs: CatalogRepository
    private lateinit var addon: Addon
    /**
     * Lazy, so the media repository is built on its first use within a test.
     */
    private val media by lazy { TestStores.mediaRepository() }

    @Before
    fun setUp() {
        StandIns.start()
        TestStores.reset()
        profiles = ProfileManager(context, ProfileRepository(context))
        catalogs = CatalogRepository(context, profiles)
        // The addon is installed: its manifest's catalogs become rows.
        addon = runBlocking { streams.addCustomAddon(StandIns.addon.url).getOrThrow() }
        // The tests below find the synced rows by ids beginning addon_org.standin.catalogs_.
        runBlocking { catalogs.syncAddonCatalogs(listOf(addon)) }
    }

    private val streams by lazy {
        StreamRepository(context, profiles, OkHttpClient(), HomeServerRepository(context, OkHttpClient()), IptvRepository(context, profiles, OkHttpClient()))
    }

    @After
    fun clear() {
        TestStores.stop(homeViewModels)
        runBlocking { streams.removeCustomAddonsByUrl(listOf(StandIns.addon.url)) }
        // Undoes what the tests add to the services: the failing catalog and the extra 7203 entry
        // on the series list.
        StandIns.addon.failing.clear()
        StandIns.mdblist.lists.getValue("curated/series-worth-a-look").removeAll { it.id == 7203 }
        TestStores.offMain { context.settingsDataStore.edit { it.clear() } }
    }

    private fun viewModel(): HomeViewModel = homeViewModel(context, profiles, media = media, catalogs = catalogs)

    @Test
    fun preinstalledAndAddonRowsFillFromTheStandInsAndAFailingCatalogKeepsItsRow() {
        val vm = viewModel()
        // Waits until both addon rows are present.
        val state = vm.await("addon rows") { s -> listOf("movie_popular", "series_fresh").all { id -> s.categories.any { it.id == "addon_org.standin.catalogs_$id" } } }
        val rows = state.categories.associateBy { it.id }
        // MDBList in rank order; the addon's catalog read over its pages of three, a meta without a TMDB id found by title.
        assertEquals(listOf(9101, 9102, 9107, 9103), rows.getValue("mdblist_top10_movies_week").items.map { it.id })
        // The addon row holds seven titles even though the addon serves them three at a time, so
        // the load reads past the first page.
        assertEquals(listOf(9104, 9101, 9103, 9106, 9107, 9102, 9105), rows.getValue("addon_org.standin.catalogs_movie_popular").items.map { it.id })
        assertEquals("Addon Fresh Series", rows.getValue("addon_org.standin.catalogs_series_fresh").title)
        assertEquals(listOf(7203, 7202, 7201, 7304), rows.getValue("addon_org.standin.catalogs_series_fresh").items.map { it.id })

        // The addon fails on the next load: the row shown before stays.
        // The list gains a title on the same load (so the load is seen to end); the addon's row stays as it was.
        StandIns.addon.failing += "movie/popular"
        StandIns.mdblist.lists.getValue("curated/series-worth-a-look") += MdblistStandIn.Entry(7203, 4, "Cinder Roads", "show", 2026, "tt9000203")
        vm.loadHomeData()
        // The series list growing to 4 shows that the reload has run, and only then is the addon
        // row checked.
        val after = vm.await("reload") { s -> s.categories.single { it.id == "mdblist_series_worth_a_look" }.items.size == 4 }
        // The row still has 7 items, because the failing catalog kept the row it had before.
        assertEquals(7, after.categories.single { it.id == "addon_org.standin.catalogs_movie_popular" }.items.size)
    }

    @Test
    fun hidingEveryPreinstalledCatalogLeavesOnlyTheAddonsRows() {
        val vm = viewModel()
        // Waits for the first full load so that the catalog list includes the preinstalled
        // catalogs.
        vm.await("rows") { s -> !s.isInitialLoad && s.categories.any { it.id == "trending_movies" } }
        val preinstalled = runBlocking { catalogs.getCatalogs() }.filter { it.isPreinstalled }.map { it.id }
        // Hides every preinstalled catalog for the active profile before reloading.
        runBlocking { catalogs.setHiddenPreinstalledCatalogIdsForActiveProfile(preinstalled) }
        vm.loadHomeData()
        val state = vm.await("the addon's rows alone") { s -> s.categories.isNotEmpty() && s.categories.none { it.id in preinstalled } }
        assertTrue(state.categories.map { it.id }.toString(), state.categories.all { it.id.startsWith("addon_org.standin.catalogs_") })
    }

    @Test
    fun aCustomRowShowsAsSoonAsItLoadsBeforeTheHomeLoadEnds() {
        val vm = viewModel()
        // The unconfined collector appends each state on whatever thread emits it, while the test
        // thread reads the list, hence a CopyOnWriteArrayList.
        val seen = java.util.concurrent.CopyOnWriteArrayList<HomeUiState>()
        val recorder = CoroutineScope(Dispatchers.Unconfined).launch { vm.uiState.collect { seen += it } }
        vm.await("rows") { s -> !s.isInitialLoad }
        // Recording stops once the initial load is done, since only the states before that point
        // are under test.
        recorder.cancel()
        val addonRows = setOf("addon_org.standin.catalogs_movie_popular", "addon_org.standin.catalogs_series_fresh")
        val first = seen.first { s -> s.categories.any { it.id in addonRows } }
        // Shown while the load still runs, with the preinstalled rows, in the saved order (the addon's rows were saved first).
        assertTrue(first.isInitialLoad)
        val ids = first.categories.map { it.id }
        // The addon row comes first, ahead of trending_movies.
        assertTrue(ids.toString(), ids.indexOfFirst { it in addonRows } == 0 && "trending_movies" in ids)
    }

    @Test
    fun aCollectionRailShowsItsTilesWhichOpenTheirCollection() {
        runBlocking {
            // Adds a rail for the genres group, plus two tiles in that group, to the saved
            // catalogs.
            catalogs.saveCatalogs(catalogs.getCatalogs() + listOf(
                CatalogConfig("rail_genres", "Genres", CatalogSourceType.PREINSTALLED, kind = CatalogKind.COLLECTION_RAIL, collectionGroup = "genres"),
                CatalogConfig("tile_ferries", "Night Boats", CatalogSourceType.ADDON, kind = CatalogKind.COLLECTION, collectionGroup = "genres",
                    collectionSources = listOf(CollectionSourceConfig("movie", "popular"))),
                // No source: not a valid tile, left out.
                CatalogConfig("tile_empty", "Empty", CatalogSourceType.ADDON, kind = CatalogKind.COLLECTION, collectionGroup = "genres"),
            ))
        }
        val state = viewModel().await("collection rail") { s -> s.categories.any { it.id == "collection_row_genres" } }
        val rail = state.categories.single { it.id == "collection_row_genres" }
        // The rail holds one item per valid tile, and each item's status is collection: followed
        // by the tile's id.
        assertEquals(listOf("collection:tile_ferries"), rail.items.map { it.status })
        assertEquals("Night Boats", rail.items.single().title)
        // The rail stands where its config stands: after the addon rows, before the defaults added after it.
        assertEquals("collection_row_genres", state.categories[2].id)
    }

    @Test
    fun aCollectionPageComesFromTheInstalledAddonServingItsCatalog() = runBlocking<Unit> {
        // A separate StreamRepository with the addon saved is handed to the media repository
        // together with catalogs. That lets the media repository reach the addon that serves the
        // tile's movie/popular source.
        val streams = StreamRepository(context, profiles, OkHttpClient(), HomeServerRepository(context, OkHttpClient()), IptvRepository(context, profiles, OkHttpClient()))
        streams.saveAddons(listOf(addon))
        media.streamRepositoryProvider = dagger.Lazy { streams }
        media.catalogRepository = catalogs
        val tile = CatalogConfig("tile_ferries", "Night Boats", CatalogSourceType.ADDON, kind = CatalogKind.COLLECTION,
            collectionSources = listOf(CollectionSourceConfig("movie", "popular")))
        // The third meta carries only an IMDb id.
        assertEquals(listOf(9104, 9101, 9103), media.loadCustomCatalogPage(tile, 0, 3).items.map { it.id })
        // Empties the saved addons again after the check.
        streams.saveAddons(emptyList())
    }

    @Test
    fun addonPagesAndTheTop10CapBoundAPage() = runBlocking {
        val addon = catalogs.getCatalogs().single { it.id == "addon_org.standin.catalogs_movie_popular" }
        val page = media.loadCustomCatalogPage(addon, skip = 2, limit = 3)
        assertEquals(listOf(9103, 9106, 9107), page.items.map { it.id })
        assertTrue(page.hasMore)
        // Skip 6 leaves only the seventh title, 9105, with nothing after it.
        val last = media.loadCustomCatalogPage(addon, skip = 6, limit = 3)
        assertEquals(listOf(9105), last.items.map { it.id })
        assertFalse(last.hasMore)
        // A ranked list stops at ten: from 8 on, two titles at most and never more.
        StandIns.mdblist.lists["curated/ranked"] = (1..14).map { rank ->
            MdblistStandIn.Entry(listOf(9101, 9102, 9103, 9104, 9106, 9107, 7201, 7202, 7203, 7301, 7302, 7303, 7304, 9105)[rank - 1],
                rank, "t$rank", if (rank in 7..13) "show" else "movie", 2026, "tt$rank")
        }.toMutableList()
        // Of the fourteen ranked entries, only the first ten count. Skip 8 with limit 5 gives
        // ranks 9 and 10, which are ids 7203 and 7301. hasMore is false even though ranks 11 to 14
        // exist.
        val ranked = CatalogConfig("ranked_top10", "Ranked", CatalogSourceType.MDBLIST, sourceUrl = "${StandIns.mdblist.url}/lists/curated/ranked")
        val capped = media.loadCustomCatalogPage(ranked, skip = 8, limit = 5)
        assertEquals(listOf(7203, 7301), capped.items.map { it.id })
        assertFalse(capped.hasMore)
        // Nothing past the tenth.
        assertTrue(media.loadCustomCatalogPage(ranked, skip = 10, limit = 5).items.isEmpty())
    }
}
