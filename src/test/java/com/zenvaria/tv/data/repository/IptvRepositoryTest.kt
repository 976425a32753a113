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
    private val iptv get() = StandIns.iptv

    private suspend fun load() = repository.loadSnapshot(forceNetwork = true, forceEpgRefresh = true, includeProgrammes = false, onProgress = {})

    @Test
    fun xtreamAndStalkerPlaylistsListTheirChannels() = runBlocking {
        repository.saveConfig(iptv.xtreamUrl, "")
        val xtream = load()
        assertEquals(listOf("list_1:1", "list_1:2", "list_1:3", "list_1:4", "list_1:5"), xtream.channels.map { it.id })
        assertTrue(xtream.channels.first().streamUrl.endsWith("/live/demo/demo/1.ts"))
        assertEquals(listOf("Daily News"), xtream.groups["UK | News"]?.map { it.name })

        repository.saveStalkerConfig(iptv.stalkerPortalUrl, "00:1A:79:00:00:01")
        val both = load()
        assertEquals(10, both.channels.size)
        val stalker = both.channels.first { it.id == "stalker:3" }
        assertEquals("Kids Planet" to "Kids", stalker.name to stalker.group)
        assertEquals("${iptv.url}/stream/kids1.ts", stalker.streamUrl)
    }

    @Test
    fun storedUrlsAreEncryptedAndTheGuideGivesNowNextAroundTheCurrentTime() = runBlocking {
        repository.saveStalkerConfig("", "")
        repository.saveConfig(iptv.playlistUrl, iptv.epgUrl)
        val stored = context.settingsDataStore.data.first().asMap().values.map { it.toString() }
        assertFalse(stored.any { it.contains(iptv.playlistUrl) })
        assertEquals(iptv.playlistUrl, repository.getConfig().m3uUrl)

        val snapshot = load()
        val news = snapshot.nowNext.getValue("list_1:news1")
        assertEquals("Daily News show 5", news.now?.title)
        assertEquals("Daily News show 6", news.next?.title)
        assertEquals(4, news.recent.size)
        assertTrue(repository.cachedEpgAgeMs() < 60_000)

        // Home's favourite-TV row: favourites in the order added, each with what is on now.
        repository.favoriteChannelIds().forEach { repository.toggleFavoriteChannel(it) }
        repository.toggleFavoriteChannel("list_1:music1")
        repository.toggleFavoriteChannel("list_1:news1")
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
