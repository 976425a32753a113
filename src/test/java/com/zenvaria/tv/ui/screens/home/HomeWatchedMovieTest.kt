/*
 * Runs the app on a TV screen, signed in to the account, and marks The Lantern Keeper watched from
 * its card menu in the Trending Movies row. It checks the cloud's watched movie ids through a
 * freshly built TraktSyncService, then unmarks the film the same way. Sign-in happens in the
 * constructor, before the rule launches the activity. After the test, both the settings store and
 * the dataStore are cleared.
 */
package com.zenvaria.tv.ui.screens.home

import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import android.content.Context
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import com.zenvaria.tv.MainActivity
import com.zenvaria.tv.TestStores
import com.zenvaria.tv.data.repository.AuthRepository
import com.zenvaria.tv.data.repository.ProfileManager
import com.zenvaria.tv.data.repository.ProfileRepository
import com.zenvaria.tv.data.repository.TraktSyncService
import com.zenvaria.tv.data.repository.dataStore
import com.zenvaria.tv.data.repository.traktRepository
import com.zenvaria.tv.di.AppModule
import com.zenvaria.tv.standin.StandIns
import com.zenvaria.tv.util.settingsDataStore
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

/** A film marked watched from Home's card menu lands in the cloud account's watched_movies, and unwatched leaves it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television")
class HomeWatchedMovieTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    init {
        StandIns.start()
        // The sign-in completes before the rule launches MainActivity.
        runBlocking { AuthRepository(context).signIn(StandIns.EMAIL, StandIns.PASSWORD).getOrThrow() }
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @After
    fun clearStores() {
        TestStores.offMain {
            context.settingsDataStore.edit { it.clear() }
            // dataStore is also where LoginTest reads the signed-in e-mail, so clearing it drops
            // that value too.
            context.dataStore.edit { it.clear() }
        }
    }

    /**
     * Polls with 50 ms main clock steps for up to 15 s.
     */
    private fun waitUntil(condition: () -> Boolean) = rule.waitUntil(15_000) {
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
        condition()
    }

    /** The watched movies the cloud account holds for the active profile, read as the app reads them. */
    private fun cloudWatchedMovies(): Set<Int> {
        // A new ProfileManager and repositories are built on every call, and ids is captured from
        // inside offMain, which returns nothing itself.
        var ids = emptySet<Int>()
        TestStores.offMain {
            val profiles = ProfileManager(context, ProfileRepository(context))
            val trakt = traktRepository(context, profiles)
            ids = TraktSyncService(context, trakt.traktApi, { AppModule.provideSupabaseApi(OkHttpClient()) }, trakt, profiles).getWatchedMovieIds()
        }
        return ids
    }

    private fun openMenuOf(title: String) {
        waitUntil { rule.onAllNodesWithContentDescription(title).fetchSemanticsNodes().isNotEmpty() }
        TestStores.awaitHomeRowsSettled(rule)
        // Continue Watching may come first and hold the title too: the card of Trending Movies, scrolled into view.
        val card = hasContentDescription(title) and hasAnyAncestor(hasTestTag("home_row_trending_movies"))
        // performScrollToNode on the home_rows list brings the matching card into view before the
        // long press.
        rule.onNodeWithTag("home_rows").performScrollToNode(card)
        rule.onAllNodes(card)[0].performTouchInput { longClick() }
    }

    @Test
    fun markAsWatchedWritesWatchedMoviesAndUnwatchedDeletesTheRow() {
        rule.waitUntil(5_000) { rule.activity.routeRequests.subscriptionCount.value > 0 }
        rule.activity.routeRequests.value = "home"
        openMenuOf("The Lantern Keeper")
        rule.onNodeWithText("Mark as watched").performClick()
        // 9101 is The Lantern Keeper's id; the wait polls the cloud until it is listed.
        waitUntil { 9101 in cloudWatchedMovies() }

        // The menu now offers the way back, and it removes the row.
        openMenuOf("The Lantern Keeper")
        // The menu is opened again and its label waited for, since the entry offered depends on
        // the watched state.
        waitUntil { rule.onAllNodesWithText("Mark as unwatched").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Mark as unwatched").performClick()
        waitUntil { 9101 !in cloudWatchedMovies() }
    }
}
