package com.zenvaria.tv.data.repository

import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken

/**
 * Finds an episode in an Xtream account's series: the series list (get_series) matched by TMDB id
 * or title and year, then each match's episodes (get_series_info), kept in [IptvRepository.seriesInfoMemory].
 */
internal class XtreamSeriesResolver(private val repository: IptvRepository) {

    /** The account's series list: cached, else fetched when [includeNetworkCatalog]. */
    suspend fun seriesCatalog(providerKey: String, creds: IptvRepository.XtreamCredentials, includeNetworkCatalog: Boolean): List<JsonObject> =
        repository.seriesCatalogs[providerKey]
            ?: if (includeNetworkCatalog) repository.xtreamList(creds, "get_series")?.also { repository.seriesCatalogs[providerKey] = it }.orEmpty()
            else emptyList()

    /** Every episode of each of the account's series that match the title. */
    suspend fun seriesEpisodes(
        providerKey: String, creds: IptvRepository.XtreamCredentials, title: String, tmdbId: Int?, tmdbYear: Int?, includeNetworkCatalog: Boolean,
    ): List<List<IptvRepository.XtreamSeriesEpisode>> = with(repository) {
        seriesCatalog(providerKey, creds, includeNetworkCatalog)
            .filter { matchesVodEntry(it, title, tmdbYear, tmdbId?.toString()) }
            .map { series -> episodesOf(providerKey, creds, series.str("series_id")) }
    }

    suspend fun episodesOf(providerKey: String, creds: IptvRepository.XtreamCredentials, seriesId: String): List<IptvRepository.XtreamSeriesEpisode> {
        val key = "$providerKey:$seriesId"
        synchronized(repository.seriesInfoMemory) { repository.seriesInfoMemory[key] }?.let { return it }
        val info = repository.fetchJson("${repository.xtreamApi(creds)}&action=get_series_info&series_id=$seriesId", object : TypeToken<JsonObject>() {}.type) as? JsonObject
            ?: return emptyList()
        val episodes = with(repository) {
            info.getAsJsonObject("episodes")?.entrySet().orEmpty().flatMap { (seasonKey, list) ->
                list.asJsonArray.map { it.asJsonObject }.map { e ->
                    IptvRepository.XtreamSeriesEpisode(
                        id = e.str("id"),
                        season = e.str("season").toIntOrNull() ?: seasonKey.toIntOrNull() ?: 0,
                        episode = e.str("episode_num").toIntOrNull() ?: 0,
                        title = e.str("title"),
                        containerExtension = e.str("container_extension"),
                    )
                }
            }
        }
        synchronized(repository.seriesInfoMemory) { repository.seriesInfoMemory[key] = episodes }
        return episodes
    }

    /** The episode [season]x[episode] in each matching series (one per variant, e.g. per language). */
    suspend fun resolveEpisodeVariants(
        providerKey: String, creds: IptvRepository.XtreamCredentials, title: String, season: Int, episode: Int,
        tmdbId: Int?, imdbId: String?, tmdbYear: Int?, includeNetworkCatalog: Boolean,
    ): List<IptvRepository.XtreamSeriesEpisode> =
        seriesEpisodes(providerKey, creds, title, tmdbId, tmdbYear, includeNetworkCatalog)
            .mapNotNull { episodes -> episodes.firstOrNull { it.season == season && it.episode == episode } }
}
