/*
 * Tests the service sections of SettingsViewModel: cloud sign-in and pairing, Trakt device login,
 * Plex home-server pairing, the sync-server status check, and the stored row order and pinned
 * apps. Each test builds its view models through newViewModel so that stop can cancel every one of
 * them. The file also declares two helpers that SettingsContentSectionsTest uses too. await polls
 * the UI state while advancing the main looper. settingsViewModel wires SettingsViewModel to
 * repositories built on TestStores.context, with Trakt taken from StandIns.
 */
package com.zenvaria.tv.ui.screens.settings

import android.os.Looper
import com.zenvaria.tv.TestStores
import com.zenvaria.tv.data.repository.AuthRepository
import com.zenvaria.tv.data.model.CatalogSourceType
import com.zenvaria.tv.data.repository.CatalogRepository
import com.zenvaria.tv.data.repository.IptvRepository
import com.zenvaria.tv.data.repository.MediaRepository
import com.zenvaria.tv.data.repository.StreamRepository
import com.zenvaria.tv.di.AppModule
import com.zenvaria.tv.data.repository.CW_SORT_ORDER_KEY
import com.zenvaria.tv.data.repository.CloudSyncRepository
import com.zenvaria.tv.data.repository.HomeServerRepository
import com.zenvaria.tv.data.repository.PINNED_APPS_KEY
import com.zenvaria.tv.data.repository.ProfileManager
import com.zenvaria.tv.data.repository.ProfileRepository
import com.zenvaria.tv.data.repository.WatchlistRepository
import com.zenvaria.tv.data.repository.traktRepository
import com.zenvaria.tv.standin.StandIns
import com.zenvaria.tv.util.settingsDataStore
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.After
import org.junit.Before
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.cancel
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsServiceSectionsTest {
    @Before
    fun start() {
        StandIns.start()
        TestStores.reset()
    }

    /**
     * Holds every view model a test creates, for stop to cancel; a view model built outside
     * newViewModel would keep running after the test.
     */
    private val created = mutableListOf<SettingsViewModel>()

    private fun newViewModel(): SettingsViewModel = settingsViewModel().also { created += it }

    // Nothing of a test's screen keeps running into the next test (pushes, restores, polls); the main
    // looper runs their cancellation, so no store edit is left waiting for it.
    @After
    fun stop() = created.forEach { it.viewModelScope.cancel() }.also { shadowOf(Looper.getMainLooper()).idle() }

    @Test
    fun cloudPairingSignsInOnceApprovedWrongPasswordShowsTheRefusalAndSyncRuns() {
        val vm = newViewModel()
        // A wrong password must leave an error containing the server's "Invalid login credentials"
        // text; the assertion message shows the actual error.
        vm.signInToCloud(StandIns.EMAIL, "wrong-pass", createAccount = false)
        val refused = vm.await("refusal") { it.cloudAuthError != null }
        assertTrue(refused.cloudAuthError, refused.cloudAuthError!!.contains("Invalid login credentials"))
        vm.startCloudPairing()
        // The pairing code's verification URL must point at the configured cloud server. Approving
        // the user code there must succeed and lead to a signed-in state for that email with
        // pairing finished.
        val code = vm.await("pairing code") { it.cloudPairCode != null }.cloudPairCode!!
        assertTrue(code.verificationUrl.startsWith(StandIns.supabase.url))
        assertTrue(StandIns.supabase.approvePairing(code.userCode, StandIns.EMAIL))
        vm.await("signed in") { it.isLoggedIn && it.email == StandIns.EMAIL && !it.isCloudPairing }
        // The sync result is reported only through the toast, so the test waits for its exact
        // text.
        vm.forceCloudSyncNow()
        vm.await("sync done") { it.toastMessage == "Cloud sync complete" }
        vm.signOutOfCloud()
        vm.await("signed out") { !it.isLoggedIn }
    }

    @Test
    fun traktLoginShowsTheCodeConnectsOnceApprovedAndDisconnects() {
        val vm = newViewModel()
        vm.startTraktAuth()
        val code = vm.await("user code") { it.traktUserCode != null }.traktUserCode!!
        // The test needs StandIns.trakt to be set up; the device code is approved outside the app,
        // and the view model has to notice it and clear the code.
        StandIns.trakt!!.approve(code)
        vm.await("connected") { it.isTraktAuthenticated && it.traktUserCode == null }
        vm.disconnectTrakt()
        vm.await("disconnected") { !it.isTraktAuthenticated }
    }

    @Test
    fun plexPairingConnectsTheAccountsServerAndItsSectionsBecomeRows() {
        val vm = newViewModel()
        // Empty strings are passed for both arguments. Approving the PIN must connect the
        // account's single server, list its two sections as catalogs and close the PIN dialog.
        vm.startPlexHomeServerPairing("", "")
        val pin = vm.await("PIN") { it.plexHomeServerPinCode != null }.plexHomeServerPinCode!!
        assertTrue(StandIns.plex.approvePin(pin))
        val state = vm.await("server connected") { it.plexHomeServerToast == "Server connected" && it.homeServerCatalogs.isNotEmpty() }
        assertEquals(listOf(StandIns.plex.serverName), state.homeServerConnections.map { it.name })
        assertEquals(listOf("Movies", "TV Shows"), state.homeServerCatalogs.map { it.title })
        assertEquals(false, state.showPlexHomeServerPin)
        // Each section becomes a catalog row, whose page shows the section's titles through TMDB.
        val rows = runBlocking { CatalogRepository(TestStores.context, ProfileManager(TestStores.context, ProfileRepository(TestStores.context)))
            .getCatalogs().filter { it.sourceType == CatalogSourceType.HOME_SERVER } }
        assertEquals(listOf("Movies", "TV Shows"), rows.map { it.title })
        val media = TestStores.mediaRepository()
        // flatMap keeps row order, so the first page of Movies gives 9101 and that of TV Shows
        // gives 7201, each up to 20 items from offset 0.
        assertEquals(listOf(9101, 7201), rows.flatMap { runBlocking { media.loadCustomCatalogPage(it, 0, 20) }.items.map { item -> item.id } })
    }

    @Test
    fun syncServerDialogReportsTheServersStatus() {
        val vm = newViewModel()
        // The URL is given with a trailing slash, but the state must hold it without one, so the
        // update strips it before checking the server.
        vm.updateSyncServerUrl(StandIns.syncServer.url + "/")
        vm.await("online") { it.syncServerStatus == "Sync server online" && it.syncServerUrl == StandIns.syncServer.url }
        vm.updateSyncServerUrl("http://127.0.0.1:9")
        vm.await("unreachable") { it.syncServerStatus == "Sync server unreachable" }
    }

    @Test
    fun rowMovesStepFromTheStoredPlaceAndPinnedAppsAreStoredInOrder() {
        val vm = newViewModel()
        // Quick moves each count.
        vm.moveCwDown()
        vm.moveCwDown()
        vm.moveCwDown()
        vm.await("row 4") { it.cwSortOrder == 3 }
        vm.moveCwUp()
        vm.await("row 3") { it.cwSortOrder == 2 }
        vm.updatePinnedApps(listOf("b.app", "a.app"))
        vm.await("pinned") { it.pinnedApps == listOf("b.app", "a.app") }
        // Both values are stored as strings: the order as "2" and the apps comma-joined in the
        // order given.
        val prefs = runBlocking { TestStores.context.settingsDataStore.data.first() }
        assertEquals("2", prefs[CW_SORT_ORDER_KEY])
        assertEquals("b.app,a.app", prefs[PINNED_APPS_KEY])
    }
}

/** Idles the main looper until [cond] holds for the screen's state (15 s at most). */
internal fun SettingsViewModel.await(what: String, cond: (SettingsUiState) -> Boolean): SettingsUiState {
    // Every round advances the looper clock by 50 ms, so delayed tasks run too, and then sleeps 10
    // ms for background threads, for up to 15 s.
    val end = System.currentTimeMillis() + 15_000
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        if (cond(uiState.value)) return uiState.value
        Thread.sleep(10)
    }
    // The failure message includes the last state for diagnosis. fail always throws, but Kotlin
    // sees it as returning Unit, so error() is what gives the function its return type.
    fail("$what never reached: ${uiState.value}")
    error("unreachable")
}

/** A SettingsViewModel with this device's repositories, the cloud and Trakt pointed at the stand-ins. */
internal fun settingsViewModel(): SettingsViewModel {
    // A new set of repositories is built on each call, so view models from separate calls share
    // only the on-disk stores.
    val context = TestStores.context
    val profiles = ProfileRepository(context)
    val manager = ProfileManager(context, profiles)
    val auth = AuthRepository(context)
    val cloud = CloudSyncRepository(context, OkHttpClient(), WatchlistRepository(context, manager), auth, profiles)
    // StreamRepository gets its own HomeServerRepository and IptvRepository instances, separate
    // from those passed to the view model directly.
    return SettingsViewModel(
        context, manager, profiles, auth, cloud, traktRepository(context, manager, StandIns.trakt), HomeServerRepository(context, OkHttpClient()),
        IptvRepository(context, manager, OkHttpClient()), StreamRepository(context, manager, OkHttpClient(), HomeServerRepository(context, OkHttpClient()), IptvRepository(context, manager, OkHttpClient())), CatalogRepository(context, manager),
        TestStores.mediaRepository(),
    )
}
