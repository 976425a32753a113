/*
 * Drives SettingsViewModel under Robolectric. Each test calls update methods, polls uiState until
 * the expected values show, then reads the settings DataStore directly to check what was
 * persisted. clearStore resets through TestStores before each test. newViewModel records every
 * instance it makes, and stop cancels their viewModelScope and drains the main looper after each
 * test, so no save coroutine carries into the next test. await is the shared sync point: it idles
 * the main looper between checks because the view model's state updates run there, and it fails
 * with the last state after five seconds.
 */
package com.zenvaria.tv.ui.screens.settings

import org.junit.After
import kotlinx.coroutines.cancel
import androidx.lifecycle.viewModelScope
import android.content.Context
import android.os.Looper
import androidx.compose.ui.graphics.Color
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.test.core.app.ApplicationProvider
import com.zenvaria.tv.OledBlackBackgroundFlow
import com.zenvaria.tv.data.repository.ProfileManager
import com.zenvaria.tv.data.repository.ProfileRepository
import com.zenvaria.tv.data.repository.USER_TMDB_API_KEY
import com.zenvaria.tv.data.repository.WATCHLIST_API_ENABLED_KEY
import com.zenvaria.tv.data.repository.WATCHLIST_API_PORT_KEY
import com.zenvaria.tv.data.repository.WEBHOOK_URLS_KEY
import com.zenvaria.tv.data.repository.WEBHOOK_URL_KEY
import com.zenvaria.tv.data.repository.WebhookUrlConfig
import com.zenvaria.tv.data.repository.parseWebhookUrlConfigs
import com.zenvaria.tv.data.repository.qualityFiltersKey
import com.zenvaria.tv.ui.components.ToastType
import com.zenvaria.tv.ui.theme.xadarrThemeColors
import com.zenvaria.tv.util.LAST_APP_LANGUAGE_KEY
import com.zenvaria.tv.util.settingsDataStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import com.zenvaria.tv.TestStores
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsViewModelTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * A getter, so each read goes through context.settingsDataStore at the moment of use.
     */
    private val store get() = context.settingsDataStore

    // The settings store is one per process: each test starts from an empty one.
    // Signed out as well: a signed-in start restores the cloud's settings over the ones a test writes.
    @Before
    fun clearStore() {
        TestStores.reset()
    }

    /**
     * Every view model a test builds through newViewModel, kept so stop can cancel them all.
     */
    private val created = mutableListOf<SettingsViewModel>()

    /**
     * Tests must build view models here rather than call settingsViewModel() directly, or stop
     * will not cancel their scope.
     */
    private fun newViewModel(): SettingsViewModel = settingsViewModel().also { created += it }

    /**
     * Cancels each scope first, then idles the main looper once, so cancellation work posted there
     * finishes before the next test resets the store.
     */
    @After
    fun stop() = created.forEach { it.viewModelScope.cancel() }.also { shadowOf(Looper.getMainLooper()).idle() }

    /**
     * Polls for up to five seconds of wall-clock time. Each round idles the main looper so posted
     * updates reach uiState, checks cond, then sleeps 10 ms. On timeout fail throws with the last
     * state; error only gives the function a result type, because fail never returns.
     */
    private fun SettingsViewModel.await(what: String, cond: (SettingsUiState) -> Boolean): SettingsUiState {
        val end = System.currentTimeMillis() + 5_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond(uiState.value)) return uiState.value
            Thread.sleep(10)
        }
        fail("$what never reached: ${uiState.value}")
        error("unreachable")
    }

    @Test
    fun keysAreStoredTrimmedAndReadBackByANewScreen() {
        val vm = newViewModel()
        // Both the leading spaces and the trailing newline must be stripped, since the wait below
        // only passes on the trimmed value.
        vm.updateTmdbApiKey("  tmdb-key \n")
        vm.await("stored") { it.tmdbApiKey == "tmdb-key" }
        // Reads the raw preference, which shows the trimmed text is what was written to the store
        // and not only what the state holds.
        assertEquals("tmdb-key", runBlocking { store.data.first()[USER_TMDB_API_KEY] })
        // A fresh instance starts with no in-memory state, so this passes only if it loads the key
        // from the store.
        newViewModel().await("key read back") { it.tmdbApiKey == "tmdb-key" }
    }

    @Test
    fun playbackValuesArePerProfileAndClamped() {
        val vm = newViewModel()
        // On an empty store both autoplay flags start true; waiting for them makes the updates
        // below start from the loaded defaults.
        vm.await("autoplay default") { it.autoPlayNext && it.autoPlaySingleSource }
        vm.updateAutoPlayNext(false)
        // 99 is above MAX_VOLUME_BOOST_DB, so state and store both end up at the maximum.
        vm.updateVolumeBoostDb(99)
        vm.await("stored") { !it.autoPlayNext && it.volumeBoostDb == SettingsViewModel.MAX_VOLUME_BOOST_DB }
        val prefs = runBlocking { store.data.first() }
        // Per-profile values are stored as strings under keys prefixed with the profile id, here
        // profile_default_, and the clamped boost reads back as 20.
        assertEquals("20", prefs[stringPreferencesKey("profile_default_volume_boost_db")])
        // Another profile has its own values, and the screen reloads when the profile changes.
        runBlocking { store.edit { it[stringPreferencesKey("active_profile_id")] = "p2" } }
        // Profile p2 has nothing stored, so it shows the defaults: autoplay on and no volume
        // boost.
        vm.await("profile p2") { it.autoPlayNext && it.volumeBoostDb == 0 }
    }

    @Test
    fun qualityFilterWithBadRegexIsRefusedAndAGoodOneStored() {
        val vm = newViewModel()
        vm.await("loaded") { it.autoPlayNext }
        // The unbalanced group makes the pattern an invalid regex. The call returns false and sets
        // an ERROR toast at once, so this check needs no await.
        assertFalse(vm.saveQualityFilter(null, "Shield", "(4K"))
        assertEquals(ToastType.ERROR, vm.uiState.value.toastType)
        // The surrounding spaces are trimmed before storing, as the regexPattern check below
        // shows.
        assertTrue(vm.saveQualityFilter(null, "Shield", " 2160p|HDR "))
        val filter = vm.await("filter") { it.qualityFilters.size == 1 }.qualityFilters.single()
        assertEquals("2160p|HDR", filter.regexPattern)
        // Toggling by id flips enabled, and the JSON stored under qualityFiltersKey must then hold
        // enabled false.
        vm.toggleQualityFilter(filter.id)
        vm.await("toggled") { it.qualityFilters.single().enabled.not() }
        assertTrue(runBlocking { store.data.first()[qualityFiltersKey] }!!.contains("\"enabled\":false"))
    }

    @Test
    fun subtitleDefaultStampsItsChangeTime() {
        val vm = newViewModel()
        vm.await("loaded") { it.autoPlayNext }
        // Changing the default subtitle also writes an updated-at stamp under the default
        // profile's key. The test only requires a positive number, not a particular time.
        vm.updateDefaultSubtitle("de")
        vm.updateSubtitleSize("Large")
        vm.await("subtitles") { it.defaultSubtitle == "de" && it.subtitleSize == "Large" }
        val stamp = runBlocking { store.data.first()[stringPreferencesKey("profile_default_subtitle_settings_updated_at")] }
        assertTrue(stamp!!.toLong() > 0)
    }

    @Test
    fun oledBlackAndContentLanguageReachWhatTheRootReads() {
        val vm = newViewModel()
        vm.await("loaded") { it.autoPlayNext }
        vm.updateOledBlackBackground(true)
        vm.updateContentLanguage("de-DE")
        vm.await("appearance") { it.oledBlackBackground && it.contentLanguage == "de-DE" }
        // OledBlackBackgroundFlow derives the flag from the stored preferences. With the flag
        // true, the Midnight theme's dark background must be pure black.
        val oled = runBlocking { OledBlackBackgroundFlow(store.data).first() }
        assertEquals(Color.Black, xadarrThemeColors("Midnight", oled).backgroundDark)
        // The content language is also written to LAST_APP_LANGUAGE_KEY.
        assertEquals("de-DE", runBlocking { store.data.first()[LAST_APP_LANGUAGE_KEY] })
    }

    @Test
    fun webhooksRefuseAnEmptyUrlAndFallBackToTheServersSingleUrl() {
        // Only the single-URL key is seeded. With no list stored, the screen shows it as a
        // one-entry list whose events are WebhookUrlConfig's defaults.
        runBlocking { store.edit { it[WEBHOOK_URL_KEY] = "http://127.0.0.1:9/hook" } }
        val vm = newViewModel()
        vm.await("single url") { it.webhookUrls == listOf(WebhookUrlConfig("http://127.0.0.1:9/hook")) }
        // A blank URL is refused synchronously with an ERROR toast.
        assertFalse(vm.addWebhookUrl("   ", setOf("start")))
        assertEquals(ToastType.ERROR, vm.uiState.value.toastType)
        // Accepted after trimming and appended after the seeded entry.
        assertTrue(vm.addWebhookUrl(" http://127.0.0.1:9/other ", setOf("stop")))
        vm.updateWebhookInterval(1)
        // The interval of 1 shows up as 5, so the requested value is not stored as given.
        vm.await("saved") { it.webhookUrls.size == 2 && it.webhookInterval == 5 }
        // Parses the list back from WEBHOOK_URLS_KEY. Its last entry must be the trimmed URL with
        // only the stop event.
        val saved = parseWebhookUrlConfigs(runBlocking { store.data.first()[WEBHOOK_URLS_KEY] })
        assertEquals(WebhookUrlConfig("http://127.0.0.1:9/other", setOf("stop")), saved.last())
    }

    @Test
    fun theWebServerRowsStoreItsSwitchAndAPortKeptInTheUnprivilegedRange() {
        val vm = newViewModel()
        // Port 80 is below 1024 and ends up as 1024. The switch is stored as a boolean and the
        // port as a string.
        vm.setWatchlistApiEnabled(true)
        vm.saveWatchlistApiPort(80)
        vm.await("web server") { it.watchlistApiEnabled && it.watchlistApiPort == 1024 }
        val prefs = runBlocking { store.data.first() }
        assertEquals(true, prefs[WATCHLIST_API_ENABLED_KEY])
        assertEquals("1024", prefs[WATCHLIST_API_PORT_KEY])
    }
}
