/*
 * Points FrigateRepository at a port with no listener and checks that CamerasViewModel finishes
 * loading with no cameras and an error message.
 */
package com.zenvaria.tv.ui.screens.cameras

import android.os.Looper
import com.zenvaria.tv.TestStores
import com.zenvaria.tv.data.repository.FRIGATE_URL_KEY
import com.zenvaria.tv.data.repository.FrigateRepository
import java.net.ServerSocket
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CamerasViewModelTest {
    /** What the test saved in the stores goes with it. */
    @After
    fun clearStores() = TestStores.offMain { TestStores.reset() }

    @Test
    fun anUnreachableFrigateServerShowsTheErrorInsteadOfCameras() {
        // A port that was free a moment ago: nothing answers there.
        val port = ServerSocket(0).use { it.localPort }
        TestStores.reset(settings = { it[FRIGATE_URL_KEY] = "http://127.0.0.1:$port" })
        // No load call follows, because the view model starts fetching on construction.
        val viewModel = CamerasViewModel(FrigateRepository(TestStores.context, OkHttpClient()))
        val deadline = System.currentTimeMillis() + 10_000
        // Polls for up to 10 s, idling the main looper each round so its work runs, with 20 ms
        // sleeps between rounds.
        while (viewModel.uiState.value.isLoading && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        val state = viewModel.uiState.value
        assertEquals(emptyList<Any>(), state.cameras)
        // The message is passed as the assertion text, so a failure shows the actual error.
        assertTrue(state.error.orEmpty(), state.error.orEmpty().startsWith("Could not reach Frigate"))
    }
}
