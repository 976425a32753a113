/*
 * Tests StreamRepository's progressive stream resolution against an addon server, and
 * ProgressWebhookRepository's delivery against a webhook receiver. Both servers are started per
 * test instance and stopped after each test. Each stream test picks its own profile id before
 * installing an addon, so the no-addon test sees zero addons. The flows are collected with toList,
 * and their last emission must be final and carry the completed and total addon counts.
 */
package com.zenvaria.tv.data.repository

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import com.zenvaria.tv.data.model.MediaType
import com.zenvaria.tv.standin.AddonStandIn
import com.zenvaria.tv.standin.StandIns
import com.zenvaria.tv.standin.WebhookStandIn
import com.zenvaria.tv.util.settingsDataStore
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StreamRepositoryTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val addon = AddonStandIn().apply { start() }
    private val profiles = ProfileManager(context, ProfileRepository(context))
    private val repository = StreamRepository(context, profiles, OkHttpClient(), HomeServerRepository(context, OkHttpClient()), IptvRepository(context, profiles, OkHttpClient()))

    @After
    fun stop() = addon.stop()

    @Test
    fun installedAddonListsSourcesFilteredByQualityRegexAndFinalEmptyForUnknownIds() = runBlocking {
        profiles.setCurrentProfileId("with-addon")
        assertTrue(repository.addCustomAddon("${addon.url}/manifest.json").isSuccess)
        context.settingsDataStore.edit {
            // The CAM filter is enabled and the 720p one is disabled; the expected list still
            // holds 720p, so a disabled filter removes nothing.
            it[qualityFiltersKey] = """[{"id":"1","deviceName":"TV","regexPattern":"\\bCAM\\b","enabled":true},{"id":"2","deviceName":"TV","regexPattern":"720p","enabled":false}]"""
        }
        val results = repository.resolveMovieStreamsProgressive("tt0133093").toList()
        val last = results.last()
        assertTrue(last.isFinal)
        // One addon was asked and one answered.
        assertEquals(1 to 1, last.completedAddons to last.totalAddons)
        assertEquals(listOf("1080p", "720p"), last.streams.map { it.quality })

        val episode = repository.resolveEpisodeStreamsProgressive("tt0944947", 1, 2).toList().last()
        // The expected source text holds three parts joined by newlines.
        assertEquals(listOf("Stand-in 1080p\nNorthern.Crown.S01E02.1080p\n2.0 GB"), episode.streams.map { it.source })

        val unknown = repository.resolveMovieStreamsProgressive("tt9999999").toList().last()
        // An unknown id gives a final, empty result rather than an error.
        assertTrue(unknown.isFinal && unknown.streams.isEmpty())

        val subs = repository.fetchSubtitlesForSelectedStream(MediaType.MOVIE, "tt0133093", null, null, null)
        assertEquals(listOf("eng", "spa"), subs.map { it.lang })
        // The filter key is removed, so it does not carry into other tests.
        context.settingsDataStore.edit { it.remove(qualityFiltersKey) }
        // Without this, runBlocking would return the edited Preferences and the test method would
        // not be void, which JUnit 4 rejects.
        Unit
    }

    @Test
    fun animeEpisodeIsAskedOfAddonsInTheKitsuFormItsMapperGives() = runBlocking {
        // StandIns is started here too, before the anime lookup.
        StandIns.start()
        profiles.setCurrentProfileId("anime")
        assertTrue(repository.addCustomAddon("${addon.url}/manifest.json").isSuccess)
        // TMDB's one season of 24 is Kitsu's two cours of 12 (and a film beside them): S1E13 is the second cour's first.
        val anime = repository.resolveEpisodeStreamsProgressive(
            "tt9973040", 1, 13, tmdbId = 7304, fallbackTvdbId = 473040, genreIds = listOf(16, 10765), originalLanguage = "ja"
        ).toList().last()
        assertEquals(listOf("Stand-in 1080p\nOld.Moon.Chronicles.Part.2.E01.1080p\n1.1 GB"), anime.streams.map { it.source })
        // An animation that isn't Japanese is asked by its IMDb id, which this addon holds nothing for.
        val western = repository.resolveEpisodeStreamsProgressive(
            "tt9973040", 1, 14, tmdbId = 7304, fallbackTvdbId = 473040, genreIds = listOf(16), originalLanguage = "en"
        ).toList().last()
        assertTrue(western.isFinal && western.streams.isEmpty())
    }

    @Test
    fun noInstalledAddonGivesAFinalEmptyResultAndTheResolvedUrlIsCached() = runBlocking {
        profiles.setCurrentProfileId("no-addon")
        val results = repository.resolveMovieStreamsProgressive("tt0133093").toList()
        // Exactly one emission is expected, with 0 of 0 addons done.
        assertEquals(listOf(0 to 0), results.map { it.completedAddons to it.totalAddons })
        assertTrue(results.single().isFinal)

        val stream = com.zenvaria.tv.data.model.StreamSource("s", "a", "${addon.url}/media/x.wav")
        // A direct http URL resolves to itself.
        assertEquals(stream.url, repository.resolveStreamForPlayback(stream)?.url)
        addon.stop()
        // With the server stopped, the same URL is still expected back.
        assertEquals(stream.url, repository.resolveStreamForPlayback(stream)?.url)
        // A magnet link yields null.
        assertEquals(null, repository.resolveStreamForPlayback(stream.copy(url = "magnet:?xt=urn:btih:abc")))
    }
}

@RunWith(RobolectricTestRunner::class)
class ProgressWebhookRepositoryTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val receiver = WebhookStandIn().apply { start() }

    @After
    fun stop() = receiver.stop()

    @Test
    fun eventsGoToTheUrlsThatTakeThemAndProgressWaitsForTheInterval() = runBlocking {
        context.settingsDataStore.edit {
            // The first hook takes start, stop and progress; the second is disabled. The interval
            // is stored as the text "600".
            it[WEBHOOK_URLS_KEY] = """[{"url":"${receiver.url}/hook","events":["start","stop","progress"]},{"url":"${receiver.url}/other","enabled":false}]"""
            it[WEBHOOK_INTERVAL_KEY] = "600"
        }
        val webhooks = ProgressWebhookRepository(context, OkHttpClient())
        // A fresh install: Settings shows the switch off, and nothing is sent.
        webhooks.maybeFireWebhook("start", MediaType.MOVIE, 9101, "The Lantern Keeper", null, null, 1, 2, 50, null)
        assertEquals(0, receiver.received.size)

        context.settingsDataStore.edit { it[WEBHOOK_ENABLED_KEY] = true }
        // Of these five events, pause is not in the hook's list, and the second progress falls
        // inside the interval after the first; only start, progress and stop should arrive.
        for (event in listOf("start", "pause", "progress", "progress", "stop")) {
            webhooks.maybeFireWebhook(event, MediaType.TV, 7201, "Northwind Station", 1, 2, 30, 60, 50, null)
        }
        assertEquals(listOf("start", "progress", "stop"), receiver.events())
        // The episode number passed as 2 is sent as a JSON number.
        assertEquals(2, receiver.received.first().get("episode").asInt)

        context.settingsDataStore.edit { it[WEBHOOK_ENABLED_KEY] = false }
        webhooks.maybeFireWebhook("stop", MediaType.MOVIE, 9101, "The Lantern Keeper", null, null, 1, 2, 50, null)
        // Once the webhooks are switched off, the count stays at 3.
        assertEquals(3, receiver.received.size)
    }
}
