/*
 * Checks the app-update flow through HomeViewModel and SettingsViewModel against the update feed
 * set in setUp. Every view model gets the same UpdateStatusManager, so statuses the manager emits
 * can be compared with what the view models expose. setUp points Constants.UPDATE_FEED_URL at
 * StandIns.updateFeed. clear undoes that, restores latestTag to v2.9.0, stops the home view models
 * and empties the settings store, so each test starts from the newer-tag case. The await and
 * awaitState helpers poll until a state matches.
 */
package com.zenvaria.tv.updater

import androidx.lifecycle.viewModelScope
import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import com.zenvaria.tv.data.repository.ProfileManager
import com.zenvaria.tv.data.repository.ProfileRepository
import com.zenvaria.tv.di.AppModule
import com.zenvaria.tv.TestStores
import com.zenvaria.tv.standin.StandIns
import com.zenvaria.tv.ui.screens.home.HomeViewModel
import com.zenvaria.tv.ui.screens.home.await
import com.zenvaria.tv.ui.screens.home.awaitState
import com.zenvaria.tv.ui.screens.home.homeViewModel
import com.zenvaria.tv.ui.screens.home.homeViewModels
import com.zenvaria.tv.ui.screens.settings.SettingsViewModel
import com.zenvaria.tv.util.Constants
import com.zenvaria.tv.util.settingsDataStore
import java.util.Collections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Home's silent update check against the update-feed stand-in (installed version 2.8) and the APK download. */
@RunWith(RobolectricTestRunner::class)
class HomeUpdatePromptTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * One manager, shared by every view model a test creates, including the settings one.
     */
    private val manager = UpdateStatusManager()

    @Before
    fun setUp() {
        StandIns.start()
        Constants.UPDATE_FEED_URL = StandIns.updateFeed.feedUrl
    }

    @After
    fun clear() {
        TestStores.stop(homeViewModels)
        Constants.UPDATE_FEED_URL = ""
        StandIns.updateFeed.latestTag = "v2.9.0"
        TestStores.offMain { context.settingsDataStore.edit { it.clear() } }
    }

    private fun viewModel(): HomeViewModel = homeViewModel(context, ProfileManager(context, ProfileRepository(context)), updates = manager)

    @Test
    fun aNewerTagOpensThePromptAndItsDownloadReportsProgressToTheEnd() {
        val vm = viewModel()
        // The check starts without any user action; the test only waits for the dialog flag.
        val state = vm.await("update offered") { it.showAppUpdateDialog }
        val update = (state.appUpdateStatus as UpdateStatus.UpdateAvailable).update
        assertEquals("v2.9.0", update.tag)
        assertFalse(state.updateBannerHidden)

        // Synchronized because the collector can run on whichever thread emits.
        val seen = Collections.synchronizedList(mutableListOf<UpdateStatus>())
        // Unconfined runs the collector straight away on the emitting thread, so download statuses
        // are recorded as they come rather than sampled by polling.
        val watcher = CoroutineScope(Dispatchers.Unconfined).apply { launch { manager.status.collect { seen += it } } }
        vm.downloadAppUpdate(update)
        val done = vm.await("download") { it.appUpdateStatus is UpdateStatus.ReadyToInstall }
        watcher.cancel()
        // The downloaded file must be exactly the APK's size.
        assertEquals(StandIns.updateFeed.apkSize.toLong(), (done.appUpdateStatus as UpdateStatus.ReadyToInstall).file.length())
        val progress = seen.filterIsInstance<UpdateStatus.Downloading>().map { it.progress!! }
        // Progress must be non-empty, never decreasing, and within 0 to 1; the list is the failure
        // message.
        assertTrue(progress.toString(), progress.isNotEmpty() && progress == progress.sorted() && progress.all { it in 0f..1f })
        assertFalse(done.showAppUpdateDialog)
    }

    @Test
    fun noPromptForTheInstalledOrAnIgnoredTag() {
        // Same version as installed, so there is nothing newer.
        StandIns.updateFeed.latestTag = "v2.8"
        // A check that finds nothing newer resets the status.
        manager.updateStatus(UpdateStatus.Checking)
        // The status was set to Checking first, so reaching Idle shows the check ran and reset it.
        val equal = viewModel().await("check done") { it.appUpdateStatus == UpdateStatus.Idle }
        assertFalse(equal.showAppUpdateDialog)

        StandIns.updateFeed.latestTag = "v2.9.0"
        // With the tag ignored, the update is still detected, but no dialog opens and the banner
        // stays hidden.
        TestStores.offMain { UpdatePreferences(context).setIgnoredTag("v2.9.0") }
        val ignored = viewModel().await("update seen") { it.appUpdateStatus is UpdateStatus.UpdateAvailable }
        assertFalse(ignored.showAppUpdateDialog)
        assertTrue(ignored.updateBannerHidden)
    }

    @Test
    fun theSettingsCheckOffersANewerTagAndSaysWhenThereIsNone() {
        val profiles = ProfileRepository(context)
        // The update collaborators are assigned by hand: a repository and a downloader built on
        // the app's OkHttp client, plus the shared manager.
        val settings = com.zenvaria.tv.ui.screens.settings.settingsViewModel().apply {
            appUpdateRepository = AppUpdateRepository(context, AppModule.provideOkHttpClient())
            updateStatusManager = manager
            apkDownloader = ApkDownloader(AppModule.provideOkHttpClient())
        }
        // showNoUpdateMessage asks for a toast when nothing newer is found, which the second check
        // relies on.
        settings.checkForAppUpdates(showNoUpdateMessage = true, force = true)
        awaitState("offer", { settings.uiState.value }) { it.updateStatus is UpdateStatus.UpdateAvailable }
        StandIns.updateFeed.latestTag = "v2.8.0"
        settings.checkForAppUpdates(showNoUpdateMessage = true, force = true)
        val state = awaitState("no update", { settings.uiState.value }) { it.toastMessage != null && it.updateStatus == UpdateStatus.Idle }
        assertEquals("You already have the latest version", state.toastMessage)
        // Cancels the scope and drains the looper so none of this view model's work remains; the
        // last check uses the state captured above.
        settings.viewModelScope.cancel()
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(UpdateStatus.Idle, state.updateStatus)
    }
}
