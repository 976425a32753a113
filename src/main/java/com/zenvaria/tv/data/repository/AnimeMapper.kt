package com.zenvaria.tv.data.repository

import com.zenvaria.tv.data.api.KitsuApi
import com.zenvaria.tv.data.api.KitsuAnimeAttributes

/**
 * Maps a show's season and episode to the Kitsu form anime addons are asked in, "kitsu:{animeId}:{episode}".
 * Kitsu keeps each season (and each cour) as its own anime: the show's TVDB (else IMDb) id gives the
 * first TV entry, its sequels the later ones, and an episode past an entry's count goes on in its sequel.
 */
class AnimeMapper(private val kitsuApi: KitsuApi) {
    private class Entry(val id: String, val attributes: KitsuAnimeAttributes?)

    suspend fun resolveAnimeEpisodeQuery(
        tmdbId: Int?,
        tvdbId: Int?,
        title: String?,
        imdbId: String?,
        season: Int,
        episode: Int
    ): String? = runCatching {
        var entry = firstEntry(tvdbId, imdbId) ?: return null
        repeat(season.coerceAtLeast(1) - 1) { entry = sequel(entry) ?: return null }
        var number = episode
        while (true) {
            val count = entry.attributes?.episodeCount ?: 0
            if (count <= 0 || number <= count) break
            number -= count
            entry = sequel(entry) ?: return null
        }
        "kitsu:${entry.id}:$number"
    }.getOrNull()

    private suspend fun firstEntry(tvdbId: Int?, imdbId: String?): Entry? {
        val lookups = listOfNotNull(tvdbId?.let { "thetvdb" to it.toString() }, imdbId?.takeIf { it.isNotBlank() }?.let { "imdb" to it })
        for ((site, id) in lookups) {
            val response = kitsuApi.getMappings(site, id)
            val animeIds = response.data.orEmpty().mapNotNull { it.relationships?.item?.data?.takeIf { ref -> ref.type == "anime" }?.id }
            val entries = response.included.orEmpty().filter { it.id in animeIds }.map { Entry(it.id, it.attributes) }
            entries.filter { it.attributes?.subtype.equals("TV", true) }.minByOrNull { it.attributes?.startDate ?: "" }
                ?.let { return it }
            entries.firstOrNull()?.let { return it }
        }
        return null
    }

    private suspend fun sequel(entry: Entry): Entry? {
        val response = kitsuApi.getMediaRelationships(entry.id)
        val sequelIds = response.data.orEmpty().filter { it.attributes?.role == "sequel" }
            .mapNotNull { it.relationships?.destination?.data?.takeIf { ref -> ref.type == "anime" }?.id }
        val sequels = response.included.orEmpty().filter { it.id in sequelIds }.map { Entry(it.id, it.attributes) }
        return sequels.firstOrNull { it.attributes?.subtype.equals("TV", true) } ?: sequels.firstOrNull()
    }
}
