package com.zenvaria.tv

import android.content.Context
import android.os.Looper
import android.view.KeyEvent
import java.time.Duration
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.datastore.preferences.core.MutablePreferences
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import com.zenvaria.tv.data.repository.AuthRepository
import com.zenvaria.tv.data.repository.CloudSyncRepository
import com.zenvaria.tv.data.repository.HomeServerRepository
import com.zenvaria.tv.data.repository.MediaRepository
import com.zenvaria.tv.data.repository.ProfileManager
import com.zenvaria.tv.data.repository.ProfileRepository
import com.zenvaria.tv.data.repository.WatchlistRepository
import com.zenvaria.tv.data.repository.dataStore
import com.zenvaria.tv.di.AppModule
import com.zenvaria.tv.standin.StandIns
import com.zenvaria.tv.util.settingsDataStore
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf

/**
 * The app's DataStores outlive a test in the same JVM: a test sets the state it starts from
 * (called from its class's init, before the compose rule launches MainActivity).
 */
object TestStores {
    val context: Context get() = ApplicationProvider.getApplicationContext()

    /**
     * Runs a store write off the main thread, idling the main looper meanwhile: edits of the app's
     * screens that run there go on, so neither waits for the other.
     */
    fun offMain(write: suspend () -> Unit) {
        val thread = Thread { runBlocking { write() } }.apply { start() }
        while (thread.isAlive) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    fun reset(auth: (MutablePreferences) -> Unit = {}, settings: (MutablePreferences) -> Unit = {}) = runBlocking {
        context.dataStore.edit { it.clear(); auth(it) }
        context.settingsDataStore.edit { it.clear(); settings(it) }
    }

    /**
     * Stops [viewModels] and lets the main looper run their cancellation: a store edit of theirs left
     * waiting for the main thread would hold the store's writes for the rest of the test JVM.
     */
    fun stop(viewModels: MutableList<out ViewModel>) {
        viewModels.forEach { it.viewModelScope.cancel() }
        viewModels.clear()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Opens Home through the activity's route requests and waits until a card of [title] shows and Home holds the focus. */
    fun openHomeShowing(rule: AndroidComposeTestRule<*, *>, title: String) {
        val activity = rule.activity as MainActivity
        // Robolectric's clock moves with the wait, so the activity's posted and delayed start work runs.
        rule.waitUntil(15_000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            activity.routeRequests.subscriptionCount.value > 0
        }
        activity.routeRequests.value = "home"
        rule.waitUntil(10_000) { rule.onAllNodes(hasContentDescription(title)).fetchSemanticsNodes().isNotEmpty() }
        awaitHomeRowsSettled(rule)
        awaitFocus(rule, hasTestTag("home_screen"))
    }

    /** Waits until the node holding focus matches [node], letting the main looper run: a key walk starts from there. */
    fun awaitFocus(rule: ComposeTestRule, node: SemanticsMatcher) = rule.waitUntil(15_000) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        rule.onAllNodes(isFocused() and node).fetchSemanticsNodes().isNotEmpty()
    }

    /** The node tagged [tag] or one inside it: where a modal's focus is. */
    fun within(tag: String) = hasTestTag(tag) or hasAnyAncestor(hasTestTag(tag))

    /** Home shows each row as it loads: waits until its rows stay the same for a second. */
    fun awaitHomeRowsSettled(rule: AndroidComposeTestRule<*, *>) {
        fun rows() = rule.onAllNodes(hasTestTag("home_row_title"), useUnmergedTree = true).fetchSemanticsNodes()
            .map { it.config.toString() }
        var last = rows()
        var stable = 0
        val deadline = System.currentTimeMillis() + 15_000
        while (stable < 5 && System.currentTimeMillis() < deadline) {
            Thread.sleep(200)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            rule.waitForIdle()
            val now = rows()
            if (now == last) stable++ else stable = 0
            last = now
        }
    }

    /** Presses each key (down, then up) on the activity's window as a remote does, 300 ms of the app's clock apart. */
    fun pressKeys(rule: AndroidComposeTestRule<*, *>, vararg codes: Int) = codes.forEach { code ->
        rule.runOnUiThread {
            rule.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
            rule.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        rule.mainClock.advanceTimeBy(300)
    }

    /** Pairs the Plex stand-in as the user would: its PIN approved on another device, then the account connected. */
    fun pairPlex(context: Context) = runBlocking {
        val repository = HomeServerRepository(context, OkHttpClient())
        val pin = repository.requestPlexPin().getOrThrow()
        StandIns.plex.approvePin(pin.code)
        repository.connectPlexAccount(repository.pollPlexPinAuth(pin.id).getOrThrow()!!, "", "").getOrThrow()
    }

    /** The app's TMDB-backed media repository, pointed at the stand-ins. */
    fun mediaRepository() = MediaRepository(AppModule.provideTmdbApi(AppModule.provideOkHttpClient()), HomeServerRepository(context, OkHttpClient()))

    /** This device's cloud sync and profiles; signed in to the stand-in's account when [signIn]. */
    fun device(signIn: Boolean): Pair<CloudSyncRepository, ProfileRepository> = runBlocking {
        val auth = AuthRepository(context)
        if (signIn) auth.signIn(StandIns.EMAIL, StandIns.PASSWORD).getOrThrow()
        val profiles = ProfileRepository(context)
        CloudSyncRepository(context, OkHttpClient(), WatchlistRepository(context, ProfileManager(context, profiles)), auth, profiles) to profiles
    }

    /**
     * Waits until [arrived] holds on Home's route. Home's screen is registered by its own change;
     * until then the navigation to it fails naming the route, which counts as arriving too.
     */
    fun awaitRoute(rule: AndroidComposeTestRule<*, *>, route: String, arrived: () -> Boolean) {
        val error = runCatching { rule.waitUntil(15_000) { arrived() } }.exceptionOrNull() ?: return
        val messages = generateSequence(error) { it.cause }.map { it.message.orEmpty() }.toList()
        assertTrue(messages.joinToString(), messages.any {
            Regex("(?i)navigation|navgraph|destination").containsMatchIn(it) && Regex("\\b$route\\b").containsMatchIn(it)
        })
    }

    /** [awaitRoute] until the screen tagged [tag] is gone. */
    fun assertLeftFor(rule: AndroidComposeTestRule<*, *>, tag: String, route: String) =
        awaitRoute(rule, route) { rule.onAllNodes(hasTestTag(tag)).fetchSemanticsNodes().isEmpty() }
}
