/*
 * Runs TraktRepository against the TraktStandIn server, started per test instance, to cover
 * device-code login, continue watching, the paged watchlist and scrobbling. The active profile is
 * chosen by writing active_profile_id straight into settings. Each test uses its own profile id,
 * so tokens from one test do not connect another. connect runs the device flow: request a code,
 * approve it on the server, then poll once.
 */
package com.zenvaria.tv.data.repository

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.test.core.app.ApplicationProvider
import com.zenvaria.tv.data.model.MediaType
import com.zenvaria.tv.standin.TraktStandIn
import com.zenvaria.tv.util.settingsDataStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TraktRepositoryTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val standIn = TraktStandIn().apply { start() }
    private val profiles = ProfileManager(context, ProfileRepository(context))
    /**
     * The server is passed in here, so the repository's requests go to it.
     */
    private val trakt = traktRepository(context, profiles, standIn)

    @After
    fun stop() = standIn.stop()

    /**
     * The profile is switched by editing settings alone; nothing is called on ProfileManager.
     */
    private suspend fun useProfile(id: String) = context.settingsDataStore.edit { it[stringPreferencesKey("active_profile_id")] = id }

    private suspend fun connect() {
        val code = trakt.getDeviceCode()
        standIn.approve(code.userCode)
        // A single poll after approval must already return the token.
        assertTrue(trakt.pollForToken(code.deviceCode))
    }

    @Test
    fun deviceLoginIsPendingUntilApprovedAndTokensArePerProfile() = runBlocking {
        useProfile("p1")
        val code = trakt.getDeviceCode()
        // A poll before approval returns false instead of failing.
        assertFalse(trakt.pollForToken(code.deviceCode))
        standIn.approve(code.userCode)
        assertTrue(trakt.pollForToken(code.deviceCode))
        assertTrue(trakt.isConnected.first())

        useProfile("p2")
        // p2 has no tokens, so it must not see Trakt; p1 is made active again before disconnect,
        // so p1's tokens are the ones removed.
        assertFalse(trakt.hasTrakt())
        useProfile("p1")
        trakt.disconnect()
        assertFalse(trakt.isConnected.first())
    }

    @Test
    fun continueWatchingComesFromPausedPlaybackAndNextEpisodesMinusHiddenShows() = runBlocking {
        useProfile("cw")
        connect()
        standIn.watch(7201, 1, 1, "2026-02-01T10:00:00Z")
        standIn.watch(7201, 1, 2, "2026-02-02T10:00:00Z")
        standIn.watch(7202, 1, 1, "2026-02-03T10:00:00Z")
        standIn.watch(7203, 1, 1, "2026-02-05T10:00:00Z")
        standIn.hiddenShows += 7203
        standIn.pause(9101, null, null, 42f, "2026-02-04T10:00:00Z")

        val row = trakt.getContinueWatching()
        // Entries run newest activity first: the pause came after both remaining shows' last
        // watches, and 7202's last watch came after 7201's. Show 7203 is the newest of all but
        // hidden, so it is absent.
        assertEquals(listOf("MOVIE:9101", "TV:7202:1:2", "TV:7201:1:3"), row.map { it.key() })
        assertEquals(42, row[0].progress)
        // Show 7201 counts 14 episodes, 2 of them watched.
        assertEquals(listOf(14, 2), listOf(row[2].totalEpisodes, row[2].watchedEpisodes))
    }

    @Test
    fun watchlistIsReadAcrossPagesNewestListedFirst() = runBlocking {
        useProfile("wl")
        connect()
        standIn.list("movie", 9101, "2026-01-03T00:00:00Z")
        standIn.list("show", 7201, "2026-01-05T00:00:00Z")
        // 120 older entries make the list long, and the newest three, one of them added after
        // these, must still lead.
        repeat(120) { standIn.list("movie", 90000 + it, "2025-01-01T00:00:00Z") }
        standIn.list("movie", 9104, "2026-01-04T00:00:00Z")

        val items = trakt.getWatchlist()
        // Newest listed first: the show, then 9104, then 9101.
        assertEquals(listOf(7201, 9104, 9101), items.take(3).map { it.id })
        assertEquals("Northwind Station", items[0].title)
    }

    @Test
    fun scrobbleStopPastEightyPercentMarksWatchedAndAnExpiredTokenIsRefreshed() = runBlocking {
        useProfile("sc")
        connect()
        trakt.scrobbleStart(MediaType.TV, 7201, 10f, 1, 4)
        assertEquals(1, standIn.playback.size)
        // The tokens expire between start and stop, so the stop must still go through after a
        // refresh.
        standIn.expireTokens()
        trakt.scrobbleStop(mediaType = MediaType.TV, mediaId = 7201, progress = 95f, seasonNumber = 1, episodeNumber = 4)
        // Progress is recorded as whole numbers: 10 and 95.
        assertEquals(listOf("start:7201:1:4:10", "stop:7201:1:4:95"), standIn.scrobbles)
        assertTrue(standIn.playback.isEmpty())
        // A stop past 80 percent clears the paused entry and marks the episode watched, keyed as
        // show_tmdb:id:season:episode.
        assertEquals(setOf("show_tmdb:7201:1:4"), trakt.getWatchedEpisodesForShow(7201))
    }

    @Test
    fun localEntriesComeFirstAndADismissedShowStaysHiddenUntilNewerActivity() = runBlocking {
        useProfile("dm")
        connect()
        standIn.watch(7201, 1, 1, "2026-02-01T10:00:00Z")
        trakt.saveLocalContinueWatching(MediaType.MOVIE, 9101, "The Lantern Keeper", null, null, null, null, null, 30, 900, 8000)
        val row = trakt.getContinueWatching()
        // The local movie comes ahead of Trakt's next episode, S1E2.
        assertEquals(listOf("MOVIE:9101", "TV:7201:1:2"), row.map { it.key() })

        row.forEach { trakt.dismissContinueWatching(it) }
        // After each entry is dismissed, the row is empty.
        assertEquals(emptyList<String>(), trakt.getContinueWatching().map { it.key() })
        // This watch is stamped a minute in the future, so it is newer than the dismissal; the
        // show comes back at S1E3 while the movie stays hidden.
        standIn.watch(7201, 1, 2, java.time.Instant.now().plusSeconds(60).toString())
        assertEquals(listOf("TV:7201:1:3"), trakt.getContinueWatching().map { it.key() })
    }
}
