/*
 * Tests the content sections of SettingsViewModel: the IPTV playlist, addon install and removal,
 * and catalog visibility and row layout. Before each test the stores are reset and a new view
 * model is built with settingsViewModel. await then idles the main looper until the UI state meets
 * a condition. stop cancels the view model's scope and idles the looper so the cancelled work runs
 * before the next test.
 */
package com.zenvaria.tv.ui.screens.settings

import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.lifecycle.viewModelScope
import com.zenvaria.tv.TestStores
import com.zenvaria.tv.data.model.CatalogSourceType
import com.zenvaria.tv.data.repository.CatalogRepository
import com.zenvaria.tv.data.repository.ProfileManager
import com.zenvaria.tv.data.repository.ProfileRepository
import com.zenvaria.tv.standin.StandIns
import com.zenvaria.tv.util.settingsDataStore
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsContentSectionsTest {
    private lateinit var vm: SettingsViewModel

    @Before
    fun start() {
        StandIns.start()
        TestStores.reset()
        vm = settingsViewModel()
    }

    @After
    fun stop() = vm.viewModelScope.cancel().also { org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle() }

    @Test
    fun savingAPlaylistLoadsItsChannelsAndAnUnreachableOneShowsTheError() {
        // A reachable playlist must load channels with no error and leave exactly one stored
        // playlist.
        vm.saveIptvConfig(StandIns.iptv.playlistUrl, StandIns.iptv.epgUrl)
        val loaded = vm.await("channels") { it.iptvChannelCount > 0 && it.iptvError == null }
        assertEquals(StandIns.iptv.playlistUrl, loaded.iptvM3uUrl)
        assertEquals(1, loaded.iptvPlaylists.size)
        // Saving an address the test expects to fail must end with an error and zero channels, so
        // the earlier channels don't remain.
        vm.saveIptvConfig("http://127.0.0.1:9/list.m3u", "")
        vm.await("error") { it.iptvError != null && it.iptvChannelCount == 0 }
    }

    @Test
    fun installingAnAddonAddsItsCatalogsABadUrlIsRefusedAndRemovingDropsThem() {
        // A failed install is reported through a toast starting with "Addon not installed", not by
        // throwing.
        vm.installAddon("http://127.0.0.1:9")
        vm.await("refused") { it.toastMessage?.startsWith("Addon not installed") == true }
        vm.installAddon(StandIns.addon.url)
        val installed = vm.await("catalogs") { s -> s.addons.size == 1 && s.allCatalogsForPicker.any { it.sourceType == CatalogSourceType.ADDON } }
        // Every catalog the addon declares must show up in the picker with the ADDON source type.
        assertEquals(StandIns.addon.catalogs.size, installed.allCatalogsForPicker.count { it.sourceType == CatalogSourceType.ADDON })
        vm.removeAddon(installed.addons.single())
        vm.await("removed") { s -> s.addons.isEmpty() && s.allCatalogsForPicker.none { it.sourceType == CatalogSourceType.ADDON } }
    }

    @Test
    fun turningACatalogOffHidesItsHomeRowAndItsLayoutToggles() {
        // Default catalogs load asynchronously, so the test waits for them before picking the
        // first.
        val catalog = vm.await("defaults") { it.catalogs.isNotEmpty() }.catalogs.first()
        vm.setCatalogEnabled(catalog, false)
        // Disabling removes the catalog from the home list but keeps it in the picker list, so it
        // can be turned back on.
        vm.await("hidden") { s -> s.catalogs.none { it.id == catalog.id } && s.allCatalogsForPicker.any { it.id == catalog.id } }
        val context = TestStores.context
        // A separate repository reads the store directly to confirm the catalog is kept with
        // isHidden set rather than deleted.
        val stored = runBlocking { CatalogRepository(context, ProfileManager(context, ProfileRepository(context))).getCatalogs() }
        assertTrue(stored.single { it.id == catalog.id }.isHidden)
        vm.setCatalogEnabled(catalog, true)
        vm.await("shown") { s -> s.catalogs.any { it.id == catalog.id } }
        vm.toggleCatalogRowLayout(catalog)
        // The layout is saved under "row_layout_" plus the catalog's row key. The write is
        // asynchronous, so the test polls up to 5 s, and after one toggle the value must be
        // "POSTER".
        val key = stringPreferencesKey("row_layout_${catalog.catalogueLayoutRowKey()}")
        val end = System.currentTimeMillis() + 5_000
        while (runBlocking { context.settingsDataStore.data.first()[key] } == null && System.currentTimeMillis() < end) Thread.sleep(20)
        assertEquals("POSTER", runBlocking { context.settingsDataStore.data.first()[key] })
    }
}
