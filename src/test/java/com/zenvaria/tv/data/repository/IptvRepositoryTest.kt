/*
 * Drives IptvRepository against the playlist, portal and guide endpoints behind StandIns.iptv,
 * which the companion starts once before the class runs. Each test saves a config and loads a
 * snapshot that forces both the network and a guide refresh. The tests then assert on channel
 * lists, VOD matching, how URLs are stored, and the guide's now/next and favourites.
 */
package com.zenvaria.tv.data.repository

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.zenvaria.tv.standin.StandIns
import com.zenvaria.tv.util.settingsDataStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class IptvRepositoryTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val repository = IptvRepository(context, ProfileManager(context, ProfileRepository(context)), OkHttpClient())
    /**
     * This is a getter, so StandIns.iptv is read on each use rather than stored at construction.
     */
    private val iptv get() = StandIns.iptv

    /**
     * Programme lists are left out, yet the guide test still reads nowNext from the same snapshot.
     */
    private suspend fun load() = repository.loadSnapshot(forceNetwork = true, forceEpgRefresh = true, includeProgrammes = false, onProgress = {})

    @Test
    fun xtreamAndStalkerPlaylistsListTheirChannels() = runBlocking {
        repository.saveConfig(iptv.xtreamUrl, "")
        val xtream = load()
        // Channel ids are the list prefix joined to each stream id, in the list's own order.
        assertEquals(listOf("list_1:1", "list_1:2", "list_1:3", "list_1:4", "list_1:5"), xtream.channels.map { it.id })
        assertTrue(xtream.channels.first().streamUrl.endsWith("/live/demo/demo/1.ts"))
        assertEquals(listOf("Daily News"), xtream.groups["UK | News"]?.map { it.name })

        // The portal is added beside the Xtream list: the next load counts 10 channels, the five
        // Xtream ones plus the portal's.
        repository.saveStalkerConfig(iptv.stalkerPortalUrl, "00:1A:79:00:00:01")
        val both = load()
        assertEquals(10, both.channels.size)
        val stalker = both.channels.first { it.id == "stalker:3" }
        assertEquals("Kids Planet" to "Kids", stalker.name to stalker.group)
        // The portal channel's stream URL is absolute, on the same server's base URL.
        assertEquals("${iptv.url}/stream/kids1.ts", stalker.streamUrl)
    }

    // A title is matched by TMDB id where the list carries one, else by its name and year.
    @Test
    fun xtreamVodCopiesMatchByTmdbIdOrTitleAndYear() = runBlocking {
        repository.saveConfig(iptv.xtreamUrl, "")
        // Only the part after /demo/demo/ is kept, so the expected ids stay short.
        fun ids(sources: List<com.zenvaria.tv.data.model.StreamSource>) = sources.map { it.url!!.substringAfter("/demo/demo/") }
        // The arguments are title, year, a null, the TMDB id, and a true flag.
        assertEquals(listOf("301.wav"), ids(repository.findMovieVodSources("Midnight Ferry", 2026, null, 9104, true)))
        assertEquals(listOf("302.wav"), ids(repository.findMovieVodSources("Orbit of Ash", 2026, null, 9102, true)))
        // Neither the id nor the title and year match a copy here, so the result is expected to be
        // empty.
        assertEquals(emptyList<String>(), ids(repository.findMovieVodSources("Paper Crowns", 2026, null, 9103, true)))
        // The series is found, and its episode URL is built under /series/ with the episode's own
        // id.
        val episode = repository.findEpisodeVodSources("The Quiet Office", 2, 1, "tt0944947", 7202, true)
        assertEquals(listOf("${iptv.url}/series/demo/demo/40121.wav"), episode.map { it.url })
        // No series matched: an episode in the VOD list, else a series whose name holds the title.
        assertEquals(listOf("304.wav"), ids(repository.findEpisodeVodSources("Cinder Roads", 1, 2, null, 7203, true)))
        assertEquals(listOf("40212.wav"), ids(repository.findEpisodeVodSources("Northwind Station", 1, 2, null, 7201, true)))
    }

    @Test
    fun storedUrlsAreEncryptedAndTheGuideGivesNowNextAroundTheCurrentTime() = runBlocking {
        // The portal and MAC are set blank before the M3U list and guide are saved.
        repository.saveStalkerConfig("", "")
        repository.saveConfig(iptv.playlistUrl, iptv.epgUrl)
        val stored = context.settingsDataStore.data.first().asMap().values.map { it.toString() }
        // No stored value may contain the plain URL, yet getConfig returns it, so the URL is kept
        // in an encoded form and decoded on read.
        assertFalse(stored.any { it.contains(iptv.playlistUrl) })
        assertEquals(iptv.playlistUrl, repository.getConfig().m3uUrl)

        val snapshot = load()
        // getValue throws if the channel has no now/next entry at all.
        val news = snapshot.nowNext.getValue("list_1:news1")
        assertEquals("Daily News show 5", news.now?.title)
        assertEquals("Daily News show 6", news.next?.title)
        assertEquals(4, news.recent.size)
        // The load must have written the guide cache less than a minute ago.
        assertTrue(repository.cachedEpgAgeMs() < 60_000)

        // Home's favourite-TV row: favourites in the order added, each with what is on now.
        repository.favoriteChannelIds().forEach { repository.toggleFavoriteChannel(it) }
        repository.toggleFavoriteChannel("list_1:music1")
        repository.toggleFavoriteChannel("list_1:news1")
        // Music Box was added first and comes first, ahead of Daily News.
        assertEquals(
            listOf("Music Box" to "Music Box show 5", "Daily News" to "Daily News show 5"),
            repository.favoriteChannelsWithNowNext().map { (ch, nn) -> ch.name to nn?.now?.title }
        )
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun startStandIns() = StandIns.start()
    }
}
