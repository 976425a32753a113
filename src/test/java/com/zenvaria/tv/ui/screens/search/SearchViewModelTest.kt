/*
 * Unit tests of SearchViewModel built on the application context, with the media repository from
 * TestStores and fresh profile, watchlist and catalog repositories. Searches finish
 * asynchronously, so searchFor starts a query and then idles the main looper every 20 ms until
 * uiState reports hasSearched, failing after 10 s. The browse-row test polls the same way for a
 * catalog row. The tests cover smart queries for a genre, a vote floor and "similar to", the
 * parser that decides whether a query counts as smart, and catalogs placed on search.
 */
package com.zenvaria.tv.ui.screens.search

import com.zenvaria.tv.TestStores
import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.zenvaria.tv.data.model.CatalogPlacement
import com.zenvaria.tv.data.model.MediaType
import com.zenvaria.tv.data.repository.CatalogRepository
import com.zenvaria.tv.data.repository.ContinueWatchingHolder
import com.zenvaria.tv.data.repository.MediaRepository
import com.zenvaria.tv.data.repository.ProfileManager
import com.zenvaria.tv.data.repository.ProfileRepository
import com.zenvaria.tv.data.repository.WatchlistRepository
import com.zenvaria.tv.di.AppModule
import com.zenvaria.tv.standin.StandIns
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SearchViewModelTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Created anew in setUp before each test, so no search state carries between tests.
     */
    private lateinit var viewModel: SearchViewModel

    @Before
    fun setUp() {
        StandIns.start()
        val media = TestStores.mediaRepository()
        val profiles = ProfileManager(context, ProfileRepository(context))
        val watchlist = WatchlistRepository(context, profiles)
        viewModel = SearchViewModel(media, CatalogRepository(context, profiles), watchlist, ContinueWatchingHolder(), context)
    }

    private fun searchFor(query: String): SearchUiState {
        viewModel.search(query)
        val end = System.currentTimeMillis() + 10_000
        // hasSearched is the completion signal; idling the looper runs the posted result, and the
        // short sleep gives background work time to post it.
        while (!viewModel.uiState.value.hasSearched) {
            if (System.currentTimeMillis() > end) throw AssertionError("no result for $query")
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        return viewModel.uiState.value
    }

    @Test
    fun aSmartQueryInterleavesFilmsAndSeriesOfItsGenre() {
        val state = searchFor("comedy")
        // Comedies: the film Paper Crowns; the series The Quiet Office and Tea House Spirits.
        assertEquals(listOf(9103 to MediaType.MOVIE, 7202 to MediaType.TV, 7303 to MediaType.TV), state.results.map { it.id to it.mediaType })
        // The query is treated as a smart query, not as a plain title search.
        assertEquals(true, state.isSmartSearch)
    }

    @Test
    fun animeIsSeriesWithTheAnimeKeywordAndAVoteFloor() {
        // The vote count in the text acts as a filter; the results must be exactly these three ids
        // in this order.
        val state = searchFor("anime 300 votes")
        assertEquals(listOf(7301, 7302, 7304), state.results.map { it.id })
    }

    @Test
    fun similarToFindsTheTitleThenItsSimilarOnes() {
        // Only the first two results are checked, the similar titles that follow the matched one.
        assertEquals(listOf(9105, 9107), searchFor("similar to the lantern keeper").results.map { it.id }.take(2))
    }

    @Test
    fun onlyFilterWordsMakeASmartQuery() {
        // A plain title has no filter words, so the parser returns null; the second query must
        // parse into exactly the SmartQuery shown, with no other fields set.
        assertNull(viewModel.parseSmartQuery("orbit of ash"))
        assertEquals(
            SearchViewModel.SmartQuery(genreId = "878", sort = "vote_average.desc", type = DiscoverType.MOVIES),
            viewModel.parseSmartQuery("best sci-fi movies"),
        )
    }

    @Test
    fun catalogsPlacedOnSearchAreBrowseRows() {
        val catalogs = CatalogRepository(context, ProfileManager(context, ProfileRepository(context)))
        // offMain runs the store writes off the main thread. The default catalogs are installed
        // first, then only the top-10 movies catalog is moved to SEARCH placement.
        TestStores.offMain {
            val list = catalogs.ensurePreinstalledDefaults(TestStores.mediaRepository().getDefaultCatalogConfigs())
            catalogs.saveCatalogs(list.map { if (it.id == "mdblist_top10_movies_week") it.copy(placement = CatalogPlacement.SEARCH) else it })
        }
        viewModel.loadBrowseCategories()
        val end = System.currentTimeMillis() + 10_000
        while (viewModel.uiState.value.browseCategories.none { it.id == "mdblist_top10_movies_week" }) {
            if (System.currentTimeMillis() > end) throw AssertionError("no catalog row: ${viewModel.uiState.value.browseCategories.map { it.id }}")
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        val row = viewModel.uiState.value.browseCategories.single { it.id == "mdblist_top10_movies_week" }
        // The row keeps the catalog's own item order.
        assertEquals(listOf(9101, 9102, 9107, 9103), row.items.map { it.id })
        // Saved catalogs are cleared again, as this class has no @After reset.
        TestStores.offMain { catalogs.saveCatalogs(emptyList()) }
    }
}
