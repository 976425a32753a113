/*
 * Checks that a locally saved continue-watching episode reaches the launcher's Watch Next table
 * and can be opened again from its stored intent. refreshForCurrentProfile returns how many
 * entries it wrote. Robolectric's shadow content resolver records the insert, whose title and
 * intent URI are read back, and the URI is parsed into a request with fromIntent.
 */
package com.zenvaria.tv.data.repository

import android.content.Context
import android.content.Intent
import android.media.tv.TvContract
import androidx.test.core.app.ApplicationProvider
import com.zenvaria.tv.data.model.MediaType
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LauncherContinueWatchingTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun refreshWritesTheProfilesEntriesAndAnEntryOpensItsEpisode() = runBlocking {
        val trakt = traktRepository(context, ProfileManager(context, ProfileRepository(context)))
        // The 1 and 3 given here are the season and episode expected back in the request.
        trakt.saveLocalContinueWatching(MediaType.TV, 7201, "Northwind Station", null, null, 1, 3, null, 40, 600, 2400)

        assertEquals(1, LauncherContinueWatchingRepository(context, trakt).refreshForCurrentProfile())

        // last() takes the most recent insert the resolver recorded.
        val values = shadowOf(context.contentResolver).insertStatements.last().contentValues
        assertEquals("Northwind Station", values.getAsString(TvContract.WatchNextPrograms.COLUMN_TITLE))
        val intent = Intent.parseUri(values.getAsString(TvContract.WatchNextPrograms.COLUMN_INTENT_URI), Intent.URI_INTENT_SCHEME)
        assertEquals(LauncherContinueWatchingRequest(MediaType.TV, 7201, 1, 3), LauncherContinueWatchingRequest.fromIntent(intent))
    }
}
