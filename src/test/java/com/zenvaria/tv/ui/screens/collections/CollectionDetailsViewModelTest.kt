/*
 * Loads collection 501 through a CollectionDetailsViewModel backed by the StandIns servers and
 * checks its members' titles in order.
 */
package com.zenvaria.tv.ui.screens.collections

import com.zenvaria.tv.TestStores
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.zenvaria.tv.data.repository.CatalogRepository
import com.zenvaria.tv.data.repository.ProfileManager
import com.zenvaria.tv.data.repository.ProfileRepository
import com.zenvaria.tv.data.repository.MediaRepository
import com.zenvaria.tv.di.AppModule
import com.zenvaria.tv.standin.StandIns
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CollectionDetailsViewModelTest {
    @Test
    fun aCollectionTileListsItsMembers() {
        StandIns.start()
        val viewModel = CollectionDetailsViewModel(CatalogRepository(ApplicationProvider.getApplicationContext(), ProfileManager(ApplicationProvider.getApplicationContext(), ProfileRepository(ApplicationProvider.getApplicationContext()))), TestStores.mediaRepository())
        viewModel.load("501")
        // Polls for up to 10 s while the view model is loading, idling the main looper each round
        // so its main-thread work runs.
        val end = System.currentTimeMillis() + 10_000
        while (viewModel.uiState.value.isLoading && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        // The base title comes before the sequel, and the list holds exactly these two.
        assertEquals(listOf("The Lantern Keeper", "The Lantern Keeper II"), viewModel.uiState.value.items.map { it.title })
    }
}
